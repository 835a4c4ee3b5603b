/*
 * Loads one scenario simulation record and answers, for a date and a reference-rate id, which
 * basis-point shift applies and the context it came from. The constructor and changeScenario call
 * build, which follows one of three setup paths chosen by scenario type and change mode. Each path
 * fills the maps that getRate later reads: per-rate bp values, rate-to-curve links, and interval
 * arrays made by assemble. getRate searches those arrays with getBp, and for yield-curve scenarios
 * it also computes the pre-shift zero rate through calcZeroRate. calcZeroRate caches loaded
 * curves, constructed discount factors and computed rates per curve id.
 */
package kd.tmc.mrm.business.service.scenariosimulation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.TradeToolEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.mrm.common.enums.RateChangeModeEnum;
import kd.tmc.mrm.common.enums.ScenarioTypeEnum;
import kd.tmc.mrm.common.enums.UpOrDownEnum;
import kd.tmc.mrm.common.helper.YieldCurveCreatorHelper;

public class ScenarioSimulationService {
    /**
     * Property key that multi-select entry rows use to reach the base data they reference;
     * putIdToNumber and the init methods read ids through it.
     */
    private static final String FBASEDATAID = "fbasedataid";
    /**
     * Key under which the first custom card of an interest-change scenario is stored in
     * refRateToBpInfoMap; getRate falls back to it when a rate has no card of its own.
     */
    private static final String STANDARD_RATE_KEY = "standard_rate";
    /**
     * Scenario record loaded by the latest build; every read in getRate depends on it, so build
     * must run before getRate.
     */
    private DynamicObject scenarioSimulationObj;
    /**
     * Anchor date: interval offsets in assemble and the curve construction in calcZeroRate are
     * both measured from it.
     */
    private Date draftTime;

    /**
     * 平移利率变动bp，该变动值为分录类型时，该变动值不取
     */
    private BigDecimal bp;

    /**
     * Key：参考利率ID Value：bp
     */
    private Map<Object, BigDecimal> refRateToBpMap = new HashMap<>(8);

    /**
     * Key：参考利率ID Value：收益率曲线ID
     */
    private Map<Object, Object> refRateToYieldCurveMap = new HashMap<>(8);

    /**
     * Key：收益率曲线ID Value：<到期日期，零收益率>
     */
    private Map<Object, Map<Date, BigDecimal>> yieldCurveMap = new HashMap<>(8);

    /**
     * Key：收益率曲线ID Value：期限利率变动量&值
     */
    private Map<Object, Object[][]> yieldCurveToBpInfoMap = new HashMap<>(8);

    /**
     * Key：收益率曲线ID Value：编号
     */

    private Map<Object, String> yieldCurveIdToNumberMap = new HashMap<>(8);

    /**
     * Key：ID Value：期限利率变动量&值
     */
    private Map<Object, Object[][]> refRateToBpInfoMap = new HashMap<>(8);

    /**
     * Key：ID Value：编号
     */

    private Map<Object, String> refRateIdToNumberMap = new HashMap<>(8);

    /**
     * 构造曲线，期限数据缓存
     */
    private Map<Object, List<Date>> structDateCache = new HashMap<>(8);
    /**
     * Per curve id, the discount factors produced by curve construction, rounded to 10 decimals
     * and keyed by date; filled together with structDateCache.
     */
    private Map<Object, Map<Date, BigDecimal>> structInfoCache = new HashMap<>(8);

    /**
     * Loaded md_yieldline records by primary key, so that getYieldCurve loads each curve only
     * once.
     */
    private Map<Object, DynamicObject> yieldCurveInfo = new HashMap<>(8);


    /**
     * draftTime is assigned before build because assemble and initCase3 read it while build runs.
     */
    public ScenarioSimulationService(Date draftTime, Long scenarioSimulationId) {
        this.draftTime = draftTime;
        build(scenarioSimulationId);
    }

    /**
     * Only the per-scenario maps and the computed zero-rate cache are cleared. The id-to-number
     * maps, the loaded curves and the construction caches are kept, so their entries from earlier
     * scenarios stay present.
     */
    public void changeScenario(Long scenarioSimulationId) {
        refRateToBpMap.clear();
        refRateToYieldCurveMap.clear();
        yieldCurveMap.clear();
        yieldCurveToBpInfoMap.clear();
        refRateToBpInfoMap.clear();
        build(scenarioSimulationId);
    }

    /**
     * Returns a map whose keys depend on the branch. Every branch sets bp. Yield-curve branches
     * add before_rate and yield_curve. Interval matches add date_match_desc, and rates found in
     * the entries add ref_rate. The three branches mirror the three setup paths in build.
     */
    public Map<String, Object> getRate(Date date, Long refRateId) {
        BigDecimal basePoint = BigDecimal.ZERO;
        String scenarioType = scenarioSimulationObj.getString("scenariotype");
        String rateChangeMode = scenarioSimulationObj.getString("ratechangemode");
        boolean byRate = scenarioSimulationObj.getBoolean("byrate");
        Map<String, Object> data = new HashMap<>(4);

        if (ScenarioTypeEnum.INTEREST_CHANGE.getValue().equals(scenarioType)) {
            if (RateChangeModeEnum.PARALLEL.getValue().equals(scenarioSimulationObj.getString("ratechangemode1"))) {
                // Uses the rate's own bp only when byrate is set and the rate appears in an entry
                // row; otherwise the scenario bp applies. For example, ratebp 25 with direction
                // DOWN gives -25, while a listed rate whose row holds 10 UP gives 10.
                basePoint = byRate ? (refRateToBpMap.get(refRateId) != null ? refRateToBpMap.get(refRateId) : bp) : bp;
            } else {
                // Uses the rate's own card when byrate is set and that card exists; otherwise the
                // standard card stored by initCase1 applies.
                Object key = byRate ? (refRateToBpInfoMap.get(refRateId) != null ? refRateId : STANDARD_RATE_KEY) :
                        STANDARD_RATE_KEY;
                Object[][] array = refRateToBpInfoMap.get(key);
                // getBp always returns an array, so the branch below always runs; when nothing
                // matches it yields zero bp and an empty description.
                Object[] bpInfo = getBp(array, date);
                if (bpInfo != null) {
                    basePoint = (BigDecimal) bpInfo[0];
                    data.put("date_match_desc", bpInfo[1]);
                }
            }
            if (refRateIdToNumberMap.get(refRateId) != null) {
                data.put("ref_rate", refRateIdToNumberMap.get(refRateId));
            }
            data.put("bp", basePoint);
        } else if (RateChangeModeEnum.PARALLEL.getValue().equals(rateChangeMode)) {
            // bp is chosen the same way as in the interest-change parallel branch, but here the
            // entries come from entryentity2, as set up in initCase2.
            data.put("bp", byRate ? (refRateToBpMap.get(refRateId) != null ? refRateToBpMap.get(refRateId) : bp) : bp);
            DynamicObject yieldCurve = scenarioSimulationObj.getDynamicObject("yieldcurve");
            // The rate's mapped curve is used only with byrate and a mapping; otherwise the
            // scenario's main yieldcurve applies. That curve's number is always registered in
            // build, so yield_curve resolves either way.
            Object yieldCurveId = byRate ? (refRateToYieldCurveMap.get(refRateId) != null ? refRateToYieldCurveMap.get(refRateId) : yieldCurve.getPkValue())
                    : yieldCurve.getPkValue();
            // The before rate comes from the same yield curve as bp and yield_curve.
            data.put("before_rate", calcZeroRate(getYieldCurve(yieldCurveId), date));
            data.put("yield_curve", yieldCurveIdToNumberMap.get(yieldCurveId));
        } else {
            // The custom yield-curve case reads its own flag, yieldcurvebyrate, the same flag
            // initCase3 used to decide whether per-rate curves were registered.
            byRate = scenarioSimulationObj.getBoolean("yieldcurvebyrate");
            DynamicObject yieldCurve = scenarioSimulationObj.getDynamicObject("yieldcurve");
            Object yieldCurveId = byRate ? (refRateToYieldCurveMap.get(refRateId) != null ? refRateToYieldCurveMap.get(refRateId) : yieldCurve.getPkValue())
                    : yieldCurve.getPkValue();
            Object[][] array = yieldCurveToBpInfoMap.get(yieldCurveId);
            BigDecimal rate = calcZeroRate(getYieldCurve(yieldCurveId), date);
            // A zero rate that comes back null is reported as zero, so before_rate is never null
            // in this branch.
            if (rate == null) {
                rate = BigDecimal.ZERO;
            }
            // 获取bp，bp，对应的区间信息等
            Object[] bpInfo = getBp(array, date);
            if (bpInfo != null) {
                basePoint = (BigDecimal) bpInfo[0];
                data.put("date_match_desc", bpInfo[1]);
            }
            data.put("before_rate", rate);
            data.put("bp", basePoint);
            data.put("yield_curve", yieldCurveIdToNumberMap.get(yieldCurveId));
        }
        // 参考利率的编号
        if (refRateIdToNumberMap.get(refRateId) != null) {
            data.put("ref_rate", refRateIdToNumberMap.get(refRateId));
        }

        return data;
    }

    private void build(Long scenarioSimulationId) {
        // The record is loaded by id from mrm_scenario_simulation, and the choice of setup path is
        // made once here per build.
        scenarioSimulationObj = BusinessDataServiceHelper.loadSingle(scenarioSimulationId, "mrm_scenario_simulation");

        // 场景类型为利率变动
        if (ScenarioTypeEnum.INTEREST_CHANGE.getValue().equals(
                scenarioSimulationObj.getString("scenariotype"))) {
            initCase1();
        } else {
            DynamicObject yieldCurve = scenarioSimulationObj.getDynamicObject("yieldcurve");
            // The main curve's number is registered before either yield-curve path runs, so
            // getRate can label it even when no per-rate rows exist.
            putIdToNumber(yieldCurveIdToNumberMap, yieldCurve);
            // 场景类型为收益率曲线平移
            if (RateChangeModeEnum.PARALLEL.getValue().equals(
                    scenarioSimulationObj.getString("ratechangemode"))) {
                initCase2();
            } else {
                // 场景类型为收益率自定义
                initCase3(draftTime, yieldCurve);
            }
        }
    }

    private void initCase1() {
        // 利率变动模式平移
        if (RateChangeModeEnum.PARALLEL.getValue().equals(scenarioSimulationObj.getString("ratechangemode1"))) {
            boolean byRate = scenarioSimulationObj.getBoolean("byrate");
            // A DOWN direction turns the entered amount negative; any other value keeps it as
            // entered.
            bp = scenarioSimulationObj.getBigDecimal("ratebp");
            if (UpOrDownEnum.DOWN.getValue().equals(scenarioSimulationObj.getString("rateupordown"))) {
                bp = bp.negate();
            }
            if (byRate) {
                // Each row's bp goes to every reference rate in its multi-select. If a rate
                // appears in several rows, the last row wins.
                for (DynamicObject row : scenarioSimulationObj.getDynamicObjectCollection("entryentity1")) {
                    BigDecimal rowBp = row.getBigDecimal("e_bp1");
                    if (UpOrDownEnum.DOWN.getValue().equals(row.getString("e_upordown1"))) {
                        rowBp = rowBp.negate();
                    }
                    DynamicObjectCollection refRateCol = row.getDynamicObjectCollection("e_refrate1");
                    for (DynamicObject refRate : refRateCol) {
                        putIdToNumber(refRateIdToNumberMap, refRate);
                        refRateToBpMap.put(refRate.getDynamicObject("fbasedataid").getPkValue(), rowBp);
                    }
                }
            }
        } else {
            // 利率变动模式自定义
            DynamicObjectCollection entryEntity5 = scenarioSimulationObj.getDynamicObjectCollection("entryentity5");
            for (int i = 0; i < entryEntity5.size(); i++) {
                DynamicObject card = entryEntity5.get(i);
                DynamicObjectCollection entryEntity6 = card.getDynamicObjectCollection("entryentity6");
                // Each interval row has five columns: left date, right date, left-inclusive flag,
                // right-inclusive flag and bp.
                Object[][] array = new Object[entryEntity6.size()][5];
                assemble(draftTime, entryEntity6, array, "entryentity6");
                // 标准利率卡片
                if (i == 0) {
                    refRateToBpInfoMap.put(STANDARD_RATE_KEY, array);
                } else {
                    DynamicObjectCollection refRateCol = card.getDynamicObjectCollection("e_refrate5");
                    for (DynamicObject refRate : refRateCol) {
                        refRateToBpInfoMap.put(refRate.getDynamicObject("fbasedataid").getPkValue(), array);
                        putIdToNumber(refRateIdToNumberMap, refRate);
                    }
                }
            }
        }
    }

    /**
     * Parallel yield-curve shift. The scenario bp is signed as in initCase1, and with byrate each
     * row binds its reference rates to both a curve and a bp.
     */
    private void initCase2() {
        boolean byRate = scenarioSimulationObj.getBoolean("byrate");
        bp = scenarioSimulationObj.getBigDecimal("yieldcurvebp");
        if (UpOrDownEnum.DOWN.getValue().equals(scenarioSimulationObj.getString("yieldcurveupordown"))) {
            bp = bp.negate();
        }
        // 这里byRate的意思是： 参考利率的时候
        if (byRate) {
            for (DynamicObject row : scenarioSimulationObj.getDynamicObjectCollection("entryentity2")) {
                DynamicObject e_yieldCurve2 = row.getDynamicObject("e_yieldcurve2");
                putIdToNumber(yieldCurveIdToNumberMap, e_yieldCurve2);

                BigDecimal rowBp = row.getBigDecimal("e_bp2");
                if (UpOrDownEnum.DOWN.getValue().equals(row.getString("e_upordown2"))) {
                    rowBp = rowBp.negate();
                }

                DynamicObjectCollection refRateCol = row.getDynamicObjectCollection("e_refrate2");
                for (DynamicObject refRate : refRateCol) {
                    putIdToNumber(refRateIdToNumberMap, refRate);

                    // Both maps are keyed by the same base-data id, so a rate that appears in a
                    // later row has its curve and bp replaced together.
                    refRateToYieldCurveMap.put(refRate.getDynamicObject(FBASEDATAID).getPkValue(), e_yieldCurve2.getPkValue());
                    refRateToBpMap.put(refRate.getDynamicObject(FBASEDATAID).getPkValue(), rowBp);
                }
            }
        }
    }

    /**
     * Row 0 of entryentity3 holds the standard curve's intervals and is keyed by the main curve
     * id. So entryentity3 must have at least one row, or get(0) throws.
     */
    private void initCase3(Date draftTime, DynamicObject yieldCurve) {
        boolean byRate = scenarioSimulationObj.getBoolean("yieldcurvebyrate");
        // 标准折现曲线
        DynamicObjectCollection sectionEntry = scenarioSimulationObj.getDynamicObjectCollection(
                "entryentity3").get(0).getDynamicObjectCollection("entryentity4");
        Object[][] array = new Object[sectionEntry.size()][5];
        assemble(draftTime, sectionEntry, array, "entryentity4");
        yieldCurveToBpInfoMap.put(yieldCurve.getPkValue(), array);

        if (byRate) {
            // Starts at 1 because row 0 was already stored as the standard curve above.
            for (int i = 1; i < scenarioSimulationObj.getDynamicObjectCollection("entryentity3").size(); i++) {
                DynamicObject row = scenarioSimulationObj.getDynamicObjectCollection(
                        "entryentity3").get(i);

                DynamicObject e_yieldCurve3 = row.getDynamicObject("e_yieldcurve3");
                putIdToNumber(yieldCurveIdToNumberMap, e_yieldCurve3);

                DynamicObjectCollection refRateCol = row.getDynamicObjectCollection("e_refrate3");
                for (DynamicObject refRate : refRateCol) {
                    putIdToNumber(refRateIdToNumberMap, refRate);
                    refRateToYieldCurveMap.put(refRate.getDynamicObject(FBASEDATAID).getPkValue(), e_yieldCurve3.getPkValue());
                }

                sectionEntry = row.getDynamicObjectCollection("entryentity4");
                array = new Object[sectionEntry.size()][5];
                assemble(draftTime, sectionEntry, array, "entryentity4");
                // If two rows name the same curve, the later row's intervals replace the earlier
                // ones for every rate linked to that curve.
                yieldCurveToBpInfoMap.put(e_yieldCurve3.getPkValue(), array);
            }
        }
    }

    /**
     * Turns interval rows into the five-column array that getBp reads. Each left end is draftTime
     * plus an integer offset, and each right end is the next row's left end. So the last interval
     * has no right end and is open-ended. For example, with unit m, offsets 0, 3 and 6 give
     * intervals from D to D+3m, from D+3m to D+6m, and from D+6m onward.
     */
    private void assemble(Date draftTime, DynamicObjectCollection sectionEntry, Object[][] array, String entryProp) {
        String leftProp;
        String unitProp;
        String isContainsProp;
        String upOrDownProp;
        String bpProp;
        if ("entryentity4".equals(entryProp)) {
            leftProp = "left";
            unitProp = "unit";
            isContainsProp = "iscontains";
            upOrDownProp = "e_upordown4";
            bpProp = "e_bp4";
        } else {
            leftProp = "left6";
            unitProp = "unit6";
            isContainsProp = "iscontains6";
            upOrDownProp = "e_upordown6";
            bpProp = "e_bp6";
        }

        // The unit comes from the first row only and is applied to all rows. An empty collection
        // makes get(0) throw.
        String unit = sectionEntry.get(0).getString(unitProp);
        // The first interval always includes its left end.
        array[0][2] = true;

        for (int i = 0; i < sectionEntry.size(); i++) {
            DynamicObject row = sectionEntry.get(i);
            // A missing amount counts as zero. DOWN negates the amount, and an empty direction
            // forces zero even when an amount was entered.
            BigDecimal sectionBp = row.get(bpProp) != null ? row.getBigDecimal(bpProp) : BigDecimal.ZERO;
            if (UpOrDownEnum.DOWN.getValue().equals(row.getString(upOrDownProp))) {
                sectionBp = sectionBp.negate();
            } else if (EmptyUtil.isEmpty(row.getString(upOrDownProp))) {
                sectionBp = BigDecimal.ZERO;
            }
            // [][4]表示偏移值
            array[i][4] = sectionBp;

            // A missing offset counts as 0, so that interval starts at draftTime itself.
            int leftOffset = row.get(leftProp) != null ? row.getInt(leftProp) : 0;
            Date leftDate;
            if ("m".equals(unit)) {
                leftDate = TcDateUtils.getNextMonth(draftTime, leftOffset);
            } else if ("d".equals(unit)) {
                leftDate = TcDateUtils.getNextDay(draftTime, leftOffset);
            } else {
                // Any unit other than m or d is treated as years.
                leftDate = TcDateUtils.getNextYear(draftTime, leftOffset);
            }
            // 表示左端值的日期
            array[i][0] = leftDate;
            // 表示右端点是否包含
            array[i][3] = sectionEntry.get(i).getBoolean(isContainsProp);
            // 上一个区间的右端点等于本区间的左端点
            if (i != 0) {
                // The right end is written back into the previous row, which is why the last row's
                // right end stays null.
                array[i - 1][1] = leftDate;
            }
            // 上一个区间包含右端点时，本区间不包含左端点
            if (i > 0) {
                // A boundary date belongs to only one of two adjacent intervals. If the previous
                // interval includes its right end, this one excludes its left end, and the
                // reverse.
                array[i][2] = !(sectionEntry.get(i - 1).getBoolean(isContainsProp));
            }
        }
    }

    /**
     * 收益率曲线和参考利率统一赋值
     *
     * @param map 对应的map
     * @param obj 对应的dynamicObject
     */
    private void putIdToNumber(Map<Object, String> map, DynamicObject obj) {
        // Multi-select entry rows wrap the base data under fbasedataid; a plain reference is the
        // base data itself, so its own id and number are used.
        if (obj.containsProperty(FBASEDATAID)) {
            map.put(obj.getDynamicObject(FBASEDATAID).getPkValue(),
                    obj.getDynamicObject(FBASEDATAID).getString("number"));
        } else {
            map.put(obj.getPkValue(), obj.getString("number"));
        }
    }

    /**
     * 获取期限利率变动量&值
     *
     * @param array 利率变动相关数据集
     * @param date  获取bp值的日期
     * @return new Object[]{basePoint, date_match_desc}
     */
    private Object[] getBp(Object[][] array, Date date) {
        // Intervals are scanned in stored order, and the first match wins.
        for (Object[] subArray : array) {
            Date startDate = (Date) subArray[0];
            Date endDate = (Date) subArray[1];
            // 左端点、右端点不能同时不为空且开始日期大于等于到期日期
            if (!EmptyUtil.isAnyoneEmpty(new Object[]{startDate, endDate})
                    && startDate.compareTo(endDate) >= 0) {
                continue;
            }
            // 为空集默认为true
            boolean isLeftContains = subArray[2] == null || (boolean) subArray[2];
            boolean isRightContains = (boolean) subArray[3];

            // A null date matches only an interval with no right end. Otherwise the date must be
            // after the start, or equal to it when the left end is included, and before the end,
            // or equal to it when the right end is included. An interval with no end accepts any
            // later date.
            if ((date == null && endDate == null)
                    || date != null
                    && (date.after(startDate) || (isLeftContains && date.compareTo(startDate) == 0))
                    && (endDate == null || date.before(endDate) || (isRightContains && date.compareTo(endDate) == 0))) {
                // The description reads start, then "<" or "<=", then the date (or DATE when
                // null), then, if there is an end, "<" or "<=" followed by the end, with all dates
                // formatted yyyy-MM-dd.
                String matchRule = TcDateUtils.formatString(startDate, "yyyy-MM-dd")
                        + "<" + (isLeftContains ? "=" : "")
                        + (date == null ? "DATE" : TcDateUtils.formatString(date, "yyyy-MM-dd"))
                        + (endDate == null ? "" : "<" + (isRightContains ? "=" : "") + TcDateUtils.formatString(endDate, "yyyy-MM-dd"));
                return new Object[]{subArray[4], matchRule};
            }
        }

        return new Object[]{BigDecimal.ZERO, ""};
    }
    /*
     * 重复使用该接口尽可能只加载一个收益率曲线
     */
    private BigDecimal calcZeroRate(DynamicObject obj, Date date) {
        Map<Date, BigDecimal> map = yieldCurveMap.get(obj.getPkValue());
        if (map == null) {
            // An empty per-curve cache is created here so that the put after interpolation has a
            // map to write into.
            yieldCurveMap.put(obj.getPkValue(), new HashMap<>());
        } else {
            if (map.containsKey(date)) {
                return map.get(date);
            }
        }

        // 从收益率曲线的零收益率字段获取
        DynamicObject dateRow = obj.getDynamicObjectCollection(
                "zeroentry").stream().filter(o -> date.compareTo(o.getDate("date_zero")) == 0).
                findAny().orElse(null);
        if (dateRow != null) {
            return dateRow.getBigDecimal("zerorate_zero");
        }

        // 从收益率曲线的构造及计算->投影获取
        List<Date> dateList = structDateCache.get(obj.getPkValue());
        Map<Date, BigDecimal> result = structInfoCache.get(obj.getPkValue());
        // Construction runs once per curve. The rows are checked first, then the helper fills
        // dateList and result from the curve's financial tools relative to draftTime. If the list
        // comes back empty, the emptiness check repeats construction on the next call.
        if (EmptyUtil.isEmpty(dateList)) {
            dateList = new ArrayList<>(8);
            result = new HashMap<>(8);
            validate(obj);
            YieldCurveCreatorHelper.fillAllDFByFintool(obj, draftTime, dateList, result);
            for (Map.Entry<Date, BigDecimal> dateBigDecimalEntry : result.entrySet()) {
                dateBigDecimalEntry.setValue(dateBigDecimalEntry.getValue().setScale(10, RoundingMode.HALF_UP));
            }
            structDateCache.put(obj.getPkValue(), dateList);
            structInfoCache.put(obj.getPkValue(), result);
        }
        // Interpolation needs at least two discount-factor dates; with fewer, a business exception
        // asks the user to add financial tools.
        if (dateList.size() <= 1) {
            throw new KDBizException(ResManager.loadKDString("收益率曲线构造及计算至少需要两个折现因子，请添加金融工具。",
                    "ScenarioSimulationService_10", "tmc-mrm-business", new Object[0]));
        }

        // The discount factor for the date is derived from the constructed dates, using the first
        // and last dates as bounds. It is then converted into a zero rate rounded to 10 decimals
        // and cached for this curve and date.
        BigDecimal df = YieldCurveCreatorHelper.zero_getDfByDate(obj, dateList.get(0), dateList.get(dateList.size() - 1), draftTime, date, dateList, result);
        BigDecimal rate = YieldCurveCreatorHelper.struct_calZeroRate(obj, draftTime, date, df).setScale(10, RoundingMode.HALF_UP);
        yieldCurveMap.get(obj.getPkValue()).put(date, rate);

        return rate;
    }

    /**
     * Checks only the financial-tool rows flagged for curve use, and stops at the first problem.
     * The error message names the curve number and the 1-based row.
     */
    private void validate(DynamicObject obj) {
        DynamicObjectCollection finToolEntry = obj.getDynamicObjectCollection("fintoolentry");
        for (int i = 0; i < finToolEntry.size(); i++) {
            boolean isForCurve = finToolEntry.get(i).getBoolean("isforcurve_fin");
            if (isForCurve) {
                String finTool = finToolEntry.get(i).getString("fintool_fin");
                boolean isMidRate = finToolEntry.get(i).getBoolean("ismidrate_fin");
                // Mid-rate rows need a mid rate; other rows need both a buy rate and a sell rate.
                if (isMidRate) {
                    if (EmptyUtil.isEmpty(finToolEntry.get(i).get("midrate_fin"))) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s的金融工具录入的第%2$s行：中间利率不能为0。",
                                "ScenarioSimulationService_4", "tmc-mrm-business", new Object[0]), obj.getString("number"), i + 1));
                    }
                } else {
                    if (EmptyUtil.isAnyoneEmpty(new Object[]{finToolEntry.get(i).get("buyrate_fin"), finToolEntry.get(i).get("sellrate_fin")})) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s的金融工具录入的第%2$s行：买入利率、卖出利率不能为0。",
                                "ScenarioSimulationService_5", "tmc-mrm-business", new Object[0]), obj.getString("number"), i + 1));
                    }
                }
                if (EmptyUtil.isEmpty(finToolEntry.get(i).get("adjmethod_fin"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s的金融工具录入的第%2$s行：日期调整方式不能为空。",
                            "ScenarioSimulationService_6", "tmc-mrm-business", new Object[0]), obj.getString("number"), i + 1));
                }
                // Enum valueOf throws IllegalArgumentException if the stored tool name is not a
                // TradeToolEnum constant.
                TradeToolEnum finToolEnum = TradeToolEnum.valueOf(finTool);
                switch (finToolEnum) {
                    // Futures need a future end-date method and a price.
                    case Future:
                        if (EmptyUtil.isEmpty(finToolEntry.get(i).get("futureenddate_fin"))) {
                            throw new KDBizException(String.format(ResManager.loadKDString("%1$s的金融工具录入的第%2$s行：期货到期日方式不能为空。",
                                    "ScenarioSimulationService_7", "tmc-mrm-business", new Object[0]), obj.getString("number"), i + 1));
                        }
                        if (EmptyUtil.isEmpty(finToolEntry.get(i).get("price_fin"))) {
                            throw new KDBizException(String.format(ResManager.loadKDString("%1$s的金融工具录入的第%2$s行：价格不能为0。",
                                    "ScenarioSimulationService_8", "tmc-mrm-business", new Object[0]), obj.getString("number"), i + 1));
                        }
                        break;
                    // Bonds need a price and both an issue date and an end date; other tool types
                    // have no extra checks.
                    case Bond:
                        if (EmptyUtil.isEmpty(finToolEntry.get(i).get("price_fin"))) {
                            throw new KDBizException(String.format(ResManager.loadKDString("%1$s的金融工具录入的第%2$s行：价格不能为0。",
                                    "ScenarioSimulationService_8", "tmc-mrm-business", new Object[0]), obj.getString("number"), i + 1));
                        }
                        if (EmptyUtil.isAnyoneEmpty(new Object[]{finToolEntry.get(i).get("issuedate_fin"), finToolEntry.get(i).get("enddate_fin")})) {
                            throw new KDBizException(String.format(ResManager.loadKDString("%1$s的金融工具录入的第%2$s行：发行日、到期日不能为空。",
                                    "ScenarioSimulationService_9", "tmc-mrm-business", new Object[0]), obj.getString("number"), i + 1));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns the cached record when present; otherwise loads it from md_yieldline and caches it.
     * The cache persists across changeScenario.
     */
    private DynamicObject getYieldCurve(Object pk) {
        DynamicObject yieldCurve = yieldCurveInfo.get(pk);
        if (yieldCurve != null) {
            return yieldCurve;
        }
        yieldCurve = BusinessDataServiceHelper.loadSingle(pk, "md_yieldline");
        yieldCurveInfo.put(pk, yieldCurve);
        return yieldCurve;
    }
}
