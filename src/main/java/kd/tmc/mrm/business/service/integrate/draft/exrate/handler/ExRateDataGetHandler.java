/*
 * Abstract base for exchange-rate draft extractors. It holds the DataGetContext and a delete
 * counter that callers set and read. Subclasses supply doExtract and getSourceEntity, and it
 * offers id paging over the source entity.
 */
package kd.tmc.mrm.business.service.integrate.draft.exrate.handler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetContext;

/**
 * 汇率数据获取-抽象类
 */
public abstract  class ExRateDataGetHandler {

    private static Log logger = LogFactory.getLog(ExRateDataGetHandler.class);

    private static final int DB_PAGE_SIZE = 10000;

    /**
     * 当前草稿单 删除的行数
     */
    private int deleteCount;
    /**
     * 获取的上下文
     */
    private DataGetContext context;

    /**
     * 设置需要删除的数量
     * @param deleteCount
     */
    public void setDeleteCount(int deleteCount) {
        this.deleteCount = deleteCount;
    }

    /**
     * 获取删除的数量
     * @return
     */
    public int getDeleteCount() {
        return deleteCount;
    }

    /**
     * 初始化取数上下文
     */
    public void initContext(DataGetContext ctx) {
        this.context = ctx;
    }

    /**
     * 获取上下文
     * @return
     */
    public DataGetContext getContext() {
        return this.context;
    }


    public abstract int doExtract();

    /**
     * Keyset paging: returns at most getPageSize ids above lastId that match qFilter, in ascending
     * order, so the last id of one page is the lastId of the next; an empty list means no more
     * ids.
     */
    protected List<Object> nextBatchIds(QFilter qFilter, Long lastId){
        logger.info("分批取数开始。。");
        DataSet idDs = null;
        List<Object> listIds = new ArrayList<>();
        QFilter pageFilter = new QFilter("id", ">", lastId);
        try {
            idDs = QueryServiceHelper.queryDataSet("batch-query-id",
                    getSourceEntity(),"id", new QFilter[]{qFilter, pageFilter},"id asc", getPageSize());
            idDs.forEach(row -> listIds.add(row.get("id")));
        } finally {
            if(idDs != null) {
                idDs.close();
            }
        }
        logger.info("分批取数结束。。");
        return listIds;
    }

    /**
     * 取数源实体
     * @return
     */
    public abstract String getSourceEntity();


    /**
     * Subclasses may override this to change how many ids one page holds.
     */
    protected int getPageSize(){
        return DB_PAGE_SIZE;
    }

}
