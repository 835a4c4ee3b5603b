/*
 * Reads the ids of one entity in ascending batches of at most 10,000, each query asking only for
 * ids greater than the last id returned, so pages never overlap and no offset is needed.
 * nextPageIds runs a query and records the page, and hasNext then judges from that page whether
 * another may exist, so nextPageIds must be called first. Subclasses may fill idPropDataMap with
 * extra values per id, which are read back through getByIdAndProp. createPaginatorBy picks the
 * subclass by entity name.
 */
package kd.tmc.mrm.business.service.integrate.draft.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <h3>id分页器</h3>
 * <p>用于分批查询的id分页类</p>
 */
public class IdPaginator {

    private static Log logger = LogFactory.getLog(IdPaginator.class);

    private static final int DB_PAGE_SIZE = 10000;

    private String sourceEntity;

    private QFilter qFilter;

    /**
     * Starts at 0, so the first page takes every id above 0; after that it holds the last id of
     * the latest non-empty page.
     */
    protected Long lastId;

    protected List<Object> currentIds;

    /**
     * 用来将某些非id字段附加在id上的数据传递
     */
    protected Map<Long, Map<String, Object>> idPropDataMap = new HashMap<>();

    /**
     * 查询id对应的额外字段的值
     * @param id 表体id
     * @param prop 额外字段
     * @return 属性对应的值
     */
    public Object getByIdAndProp(Long id, String prop) {
        // Returns null both when the id has no entry and when the prop is absent, so the two cases
        // look the same to the caller.
        Map<String, Object> propData = idPropDataMap.get(id);
        if (propData != null) {
            return propData.get(prop);
        }
        return null;
    }

    public IdPaginator(String entity, QFilter qFilter) {
        this.sourceEntity = entity;
        this.qFilter = qFilter;
        this.lastId = 0L;
    }

    public List<Object> nextPageIds() {

        logger.info("分批取id开始。。");

        List<Object> listIds = new ArrayList<>();
        QFilter pageFilter = new QFilter("id", ">", lastId);

        try (DataSet idDs = QueryServiceHelper.queryDataSet("batch-query-id",
                this.getSourceEntity(), "id", new QFilter[]{this.qFilter, pageFilter}, "id asc", getPageSize())) {

            idDs.forEach(row -> listIds.add(row.get("id")));
        }

        logger.info("分批取id结束。。");

        if (listIds.size() > 0) {
            // Ids come back sorted ascending, so the last element is the page maximum; an empty
            // page leaves lastId unchanged.
            lastId = (Long) listIds.get(listIds.size() - 1);
        }

        currentIds = listIds;

        return listIds;
    }

    public boolean hasNext() {
        if (currentIds.isEmpty()) {
            return false;
        }

        // A full page may have more rows behind it, and a short one ends the run. With 10,000 per
        // page, a page of 3 ids stops, while exactly 10,000 remaining ids cost one more call that
        // returns an empty page.
        return this.getPageSize() <= currentIds.size();
    }

    protected int getPageSize() {
        return DB_PAGE_SIZE;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public static IdPaginator createPaginatorBy(String entity, QFilter qFilter) {
        IdPaginator paginator;
        switch (entity) {
            case "bei_bankbalance":
                paginator = new AcctBalPaginator(entity, qFilter);
                break;
            case "ifm_accountbalance":
                paginator = new InnerAcctBalPaginator(entity, qFilter);
                break;
            default:
                paginator = new IdPaginator(entity, qFilter);
                break;
        }
        return paginator;
    }

    
}
