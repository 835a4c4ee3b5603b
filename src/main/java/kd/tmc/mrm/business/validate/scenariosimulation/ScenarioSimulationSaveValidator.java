/*
 * Checks scenario-simulation bills before they are saved. It adds error messages to each entity
 * and does not throw. validate first stops a change between the two interest scenario types when
 * the stored bill has the other type and a sensitivity record references it. It then requires the
 * number and sends the bill to one of eight case methods, chosen by scenario type, change mode and
 * two boolean flags. The case methods check header fields, flat entry rows, cards and each card's
 * interval sub-entries through the overloaded must-input helpers and isValNull. All errors gather
 * on the same ExtendedDataEntity, so one save can report several problems at once.
 */
package kd.tmc.mrm.business.validate.scenariosimulation;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.enums.RateChangeModeEnum;
import kd.tmc.mrm.common.enums.ScenarioTypeEnum;

/**
 * Errors are added through addErrorMessage from the parent validator, and no exception is thrown,
 * so every rule below runs for every bill even after an earlier rule has failed.
 */
public class ScenarioSimulationSaveValidator extends  AbstractTmcBizOppValidator{



    /**
     * Entities are handled one at a time with no state carried between them, so the order of the
     * array changes only the order of the messages.
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject billObj = dataEntity.getDataEntity();
            Object id = billObj.getPkValue();
            String scenarioType = billObj.getString("scenariotype");  //场景类型
            // For any scenario type other than the two interest types this stays null, and the
            // type-change check below is then skipped.
            String otherInterestType = null;
            //判断场景类型是否被修改，且原单据已被敏感性分析引用
            if (ScenarioTypeEnum.INTEREST_CHANGE.getValue().equals(scenarioType)) {
                otherInterestType = ScenarioTypeEnum.INTEREST_AND_CHANGE.getValue();
            } else if (ScenarioTypeEnum.INTEREST_AND_CHANGE.getValue().equals(scenarioType)) {
                otherInterestType = ScenarioTypeEnum.INTEREST_CHANGE.getValue();
            }
            // isAnyoneEmpty skips the database lookup whenever the opposite type or the primary
            // key is empty.
            if (!EmptyUtil.isAnyoneEmpty(otherInterestType,id)) {
                QFilter qFilter = new QFilter("scenariotype", "=", otherInterestType)
                        .and(new QFilter("id", "=", id));
                // The stored row is looked up by id together with the opposite type, so a match
                // means the saved copy differs from the edited type. For example, if the stored
                // type is INTEREST_CHANGE and the edit makes it INTEREST_AND_CHANGE, the filter
                // asks for INTEREST_CHANGE and finds the row.
                if (QueryServiceHelper.exists("mrm_scenario_simulation", qFilter.toArray())) {
                    QFilter filter1 = new QFilter("scenariosimulation.fbasedataid", "in", id);
                    // Only when the type really changed does a reference through the sensitivity
                    // record's scenariosimulation multi-basedata field block the save; an
                    // unchanged type is never checked for references.
                    boolean reference = TmcDataServiceHelper.exists("mrm_sensitivity", filter1.toArray());
                        if (reference) {
                            // The field's localized display name fills the %s in the message, so
                            // users see the label rather than the key.
                            String fieldName = billObj.getDataEntityType().getProperties().get("scenariotype").getDisplayName().getLocaleValue();
                            this.addErrorMessage(dataEntity,
                                           ResManager.loadKDString("已被敏感性分析引用，不能修改%s。",
                                                                   "ScenarioSimulationSaveValidator_11",
                                                                    "tmc-mrm-business",
                                                                        new Object[]{fieldName}));
                        }
                }
            }
            // 编码不能为空
            this.validateMustInput(dataEntity, "number");
            // ratechangemode1 drives the interest-change branches and ratechangemode drives the
            // yield-curve branches; both are read for every bill whatever its type.
            String rateChangeMode = billObj.getString("ratechangemode");
            String rateChangeMode1 = billObj.getString("ratechangemode1");
            boolean isYieldCurve = billObj.getBoolean("yieldcurvebyrate");
            boolean isDownOrUp = billObj.getBoolean("byrate");
            // Only INTEREST_CHANGE reaches the first two branches. Every other type,
            // INTEREST_AND_CHANGE included, falls through to the yield-curve checks. So does
            // INTEREST_CHANGE when ratechangemode1 is neither PARALLEL nor NON_PARALLEL.
            if (ScenarioTypeEnum.INTEREST_CHANGE.getValue().equals(scenarioType) && RateChangeModeEnum.PARALLEL.getValue().equals(rateChangeMode1)) {
                // In the two parallel and the interest non-parallel branches, byrate picks the
                // reference-rate variant over the percentage-point variant.
                if (isDownOrUp) {
                    // 利率变动-按参考利率-平移变动
                    this.validateCase1_2(dataEntity);
                } else {
                    // 利率变动-百分点-平移变动
                    this.validateCase1_1(dataEntity);
                }
            } else if (ScenarioTypeEnum.INTEREST_CHANGE.getValue().equals(scenarioType) && RateChangeModeEnum.NON_PARALLEL.getValue().equals(rateChangeMode1)) {
                if (isDownOrUp) {
                    // 利率变动-按参考利率-非平移变动
                    this.validateCase1_4(dataEntity);
                } else {
                    // 利率变动-百分点-非平移变动
                    this.validateCase1_3(dataEntity);
                }
            } else if (RateChangeModeEnum.PARALLEL.getValue().equals(rateChangeMode)) {
                // The parallel yield-curve branch also uses byrate, not yieldcurvebyrate, to
                // choose between the reference-curve and percentage-point checks.
                if (isDownOrUp) {
                    // 收益率曲线-基准收益率曲线-平移变动
                    this.validateCase2_2(dataEntity);
                } else {
                    // 收益率曲线-百分点-平移变动
                    this.validateCase2_1(dataEntity);
                }
            } else if (isYieldCurve) {
                // 收益率曲线-按参考收益率曲线-非平移变动
                this.validateCase2_4(dataEntity);
            } else {
                // 收益率曲线-百分点-非平移变动
                this.validateCase2_3(dataEntity);
            }
        }

    }

    /**
     * Header direction and basis points are required; one message is raised per distinct display
     * name.
     */
    private void validateCase1_1(ExtendedDataEntity dataEntity) {

        this.validateMustInput(dataEntity,
                "rateupordown",
                "ratebp");
    }

    /**
     * Each entryentity1 row needs a reference rate, direction and basis points, and the message
     * shows a 1-based row number. Because isValNull treats Integer 0 as empty, an Integer zero in
     * these fields is reported as missing.
     */
    private void validateCase1_2(ExtendedDataEntity dataEntity) {

        DynamicObject dataEntityObj = dataEntity.getDataEntity();

        // An empty entryentity1 means no row checks and no error, so this case does not require
        // any rows.
        for (int i = 0; i < dataEntityObj.getDynamicObjectCollection("entryentity1").size(); i++) {
            this.validateMustInput1(
                    dataEntity,
                    dataEntityObj.getDynamicObjectCollection("entryentity1").get(i),
                    i,
                    "e_refrate1",
                    "e_upordown1",
                    "e_bp1");
        }
    }


    /**
     * Only the first card of entryentity5 is checked here, since the percentage-point non-parallel
     * mode uses just the base card.
     */
    private void validateCase1_3(ExtendedDataEntity dataEntity) {

        DynamicObject dataEntityObj = dataEntity.getDataEntity();
        // 基准利率卡片
        DynamicObjectCollection entryEntity5 = dataEntityObj.getDynamicObjectCollection("entryentity5");
        // The early return is needed because get(0) below would fail on an empty card list.
        if (EmptyUtil.isEmpty(entryEntity5)) {
            this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("数据异常，无基准利率变动设置。","ScenarioSimulationSaveValidator_6",
                                                        "tmc-mrm-business",new Object[]{})
            );
            return;
        }

        // 基准利率分录
        DynamicObjectCollection entryEntity6 = entryEntity5.get(0).getDynamicObjectCollection("entryentity6");
        // The first interval row needs only a unit and each later row also needs a left bound.
        // Card index 0 appears as card 1 in the messages.
        for (int j = 0; j < entryEntity6.size(); j++) {
            if (j == 0) {
                this.validateMustInput(dataEntity,entryEntity6.get(j), 0, j,"unit6");
            } else {
                this.validateMustInput(dataEntity,entryEntity6.get(j), 0, j,"left6","unit6");
            }
        }
         // At least one interval row must have both direction and basis points set, or a
         // card-level error is added.
         if(!this.validate_entry6(entryEntity6)){
         this.addErrorMessage(dataEntity,ResManager.loadKDString("基准利率卡片下，请至少设置一个区间段的利率变动。", "ScenarioSimulationSaveValidator_7",
                                                                 "tmc-mrm-business",new Object[0]));
           }
    }

    /**
     * Card 0 of entryentity5 is the base card and each later card is a reference-rate card, so a
     * list with one card or none has no reference configuration.
     */
    private void validateCase1_4(ExtendedDataEntity dataEntity) {

        DynamicObject dataEntityObj = dataEntity.getDataEntity();
        // 利率卡片
        DynamicObjectCollection entryEntity5 = dataEntityObj.getDynamicObjectCollection("entryentity5");
        // After adding this error the method goes on, so the cards that exist are still checked in
        // the same pass.
        if (dataEntityObj.getDynamicObjectCollection("entryentity5").size() <= 1) {
            this.addErrorMessage(dataEntity,
                                 ResManager.loadKDString("按照参考利率设置利率变动时，请至少设置一个参考利率配置。","ScenarioSimulationSaveValidator_10",
                                                         "tmc-mrm-business",new Object[]{}));
        }
        // 从第二个卡片开始校验参考利率
        for (int i = 0; i < entryEntity5.size(); i++) {

            // The base card is exempt from the reference-rate and interval-change checks; only its
            // interval fields may be checked below.
            DynamicObject entryEntity5Obj = entryEntity5.get(i);
            DynamicObjectCollection entryEntity6 = entryEntity5Obj.getDynamicObjectCollection("entryentity6");
            if (i == 0) {
                // 第一个卡片不再进行参考利率的判断
            } else {
                // A missing reference rate is reported instead of the interval-change check for
                // that card, but the card's interval fields are still checked further down.
                if (EmptyUtil.isEmpty(entryEntity5Obj.get("e_refrate5"))) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "第“%1$s”个卡片的“%2$s”不能为空。", "ScenarioSimulationSaveValidator_1",
                            "tmc-mrm-business",new Object[]{}), (i + 1),
                                                                   entryEntity5Obj.getDataEntityType().getProperties()
                                                                           .get("e_refrate5").getDisplayName()));
                } else {
                    // validate_entry6 passes when any one interval row carries both direction and
                    // basis points, e.g. three rows where only the second is filled pass.
                    if (!this.validate_entry6(entryEntity6)) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("第“%s”个卡片下，请至少设置一个区间段的利率变动。", "ScenarioSimulationSaveValidator_8",
                                                        "tmc-mrm-business", new Object[] {(i + 1)})
                        );
                    }
                }
            }
            // 区间分录必录单位，非首行必录左区间
            if ((i == 0) && entryEntity6.size() > 2 || i > 0) {
                // By operator precedence this runs for every reference card and for the base card
                // only when it has more than two rows. A base card with two rows is therefore not
                // checked.
                for (int j = 0; j < entryEntity6.size(); j++) {
                    if (j == 0) {
                        this.validateMustInput(dataEntity,entryEntity6.get(j), i, j,"unit6");
                    } else {
                        this.validateMustInput(dataEntity,entryEntity6.get(j), i, j,"left6","unit6");
                    }
                }

            }
        }

    }

    /**
     * An empty or null list returns false. Otherwise the result is true as soon as one row has
     * both fields non-empty under EmptyUtil, which is a different test from isValNull's
     * Integer-zero rule.
     */
    private boolean validate_entry6(DynamicObjectCollection entryEntity6) {
        if (EmptyUtil.isEmpty(entryEntity6)) {
            return false;
        }
        boolean present = entryEntity6.stream().anyMatch(o -> {
            if (EmptyUtil.isAnyoneEmpty(o.get("e_upordown6"), o.get("e_bp6"))) {
                return false;
            }
            return true;
        });
        return present;
    }



    /**
     * All three header fields go through the header helper, so a repeated display name raises only
     * one message.
     */
    private void validateCase2_1(ExtendedDataEntity dataEntity) {
        // 百分点-平移变动
        this.validateMustInput(dataEntity,"yieldcurve", "yieldcurveupordown", "yieldcurvebp");
    }

    /**
     * The base curve is required in the header, and each entryentity2 row needs a reference rate,
     * curve, direction and basis points.
     */
    private void validateCase2_2(ExtendedDataEntity dataEntity) {
        // 基准收益率曲线-平移变动
        this.validateMustInput(dataEntity,"yieldcurve");
        DynamicObject dataEntityObj = dataEntity.getDataEntity();
        // The collection is fetched again on every pass; an empty one adds no row errors.
        for (int i = 0; i < dataEntityObj.getDynamicObjectCollection("entryentity2").size(); i++) {
            this.validateMustInput1(dataEntity,
                                   dataEntityObj.getDynamicObjectCollection("entryentity2").get(i),
                                    i,
                                    "e_refrate2",
                                    "e_yieldcurve2",
                                    "e_upordown2",
                                    "e_bp2");
        }
    }

    private void validateCase2_3(ExtendedDataEntity dataEntity) {
        // 基准收益率曲线-非平移变动

        this.validateMustInput(dataEntity,"yieldcurve");
        // When entryentity3 has no card, entryEntity4 is that same empty collection. The loop then
        // does nothing and validate_entry4 reports the missing interval change.
        DynamicObject dataEntityObj = dataEntity.getDataEntity();
        // 基准收益率曲线卡片
        DynamicObjectCollection entryEntity3 = dataEntityObj.getDynamicObjectCollection("entryentity3");
        // 基准收益率曲线分录（无卡片时为空）
        DynamicObjectCollection entryEntity4 = entryEntity3.isEmpty() ? entryEntity3 : entryEntity3.get(0).getDynamicObjectCollection("entryentity4");
        // Rows of the base card follow the same rule as the interest case: a unit on every row and
        // a left bound from the second row on.
        for (int j = 0; j < entryEntity4.size(); j++) {
            if (j == 0) {
                this.validateMustInput(dataEntity,entryEntity4.get(j), 0, j, "unit");
            } else {
                this.validateMustInput(dataEntity,entryEntity4.get(j), 0, j, "left", "unit");
            }
        }
        // validate_entry4 returns false for an empty list, so a missing base card and a base card
        // with no filled row give the same message.
        if (!this.validate_entry4(entryEntity4)) {
            this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("基准收益率曲线卡片下，请至少设置一个区间段的利率变动。",
                                                        "ScenarioSimulationSaveValidator_9", "tmc-mrm-business",new Object[]{})
            );

        }
    }

    /**
     * Card 0 of entryentity3 is the base curve card and each later card is a reference-curve card,
     * each with its own entryentity4 interval rows.
     */
    private void validateCase2_4(ExtendedDataEntity dataEntity) {
        // 按参考收益率曲线-非平移变动
        this.validateMustInput(dataEntity,"yieldcurve");
        DynamicObject dataEntityObj = dataEntity.getDataEntity();
        // 基准收益率曲线卡片
        DynamicObjectCollection entryEntity3 = dataEntityObj.getDynamicObjectCollection("entryentity3");
        // 基准收益率曲线分录（无卡片时为空）
        DynamicObjectCollection entryEntity4 = entryEntity3.isEmpty() ? entryEntity3 : entryEntity3.get(0).getDynamicObjectCollection("entryentity4");
        // 区间多于两行时，校验单位及非首行的左区间
        if (entryEntity4.size() > 2) {
            // The base card's rows are checked only when there are more than two; with two rows,
            // e.g., blank units on the base card are accepted.
            for (int j = 0; j < entryEntity4.size(); j++) {
                if (j == 0) {
                    this.validateMustInput(dataEntity,entryEntity4.get(j), 0, j, "unit");
                } else {
                    this.validateMustInput(dataEntity,entryEntity4.get(j), 0, j, "left", "unit");
                }
            }
        }
        // 至少需要一个参考收益率曲线卡片
        if(entryEntity3.size() <=1){
            // Fewer than two cards means there is no reference card, so the error is added; the
            // loop below then does nothing.
            this.addErrorMessage(dataEntity,
                                 ResManager.loadKDString("按照参考利率设置利率变动时，请至少设置一个参考利率配置。","ScenarioSimulationSaveValidator_10",
                                                         "tmc-mrm-business",new Object[]{}));
        }
        // The loop starts at 1, so the base card is never checked here for a reference rate, a
        // curve or a minimum row count.
        for (int i = 1; i < entryEntity3.size(); i++) {

            // The reference rate and the curve are checked separately, so one card can give two
            // messages.
            DynamicObject entryEntity3Obj = entryEntity3.get(i);
            if (EmptyUtil.isEmpty(entryEntity3Obj.get("e_refrate3"))) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "第“%1$s”个卡片的“%2$s”不能为空。", "ScenarioSimulationSaveValidator_1",
                        "tmc-mrm-business",new Object[]{}), (i + 1),
                                                               entryEntity3Obj.getDataEntityType().getProperties()
                                                                       .get("e_refrate3").getDisplayName()));
            }
            if (EmptyUtil.isEmpty(entryEntity3Obj.get("e_yieldcurve3"))) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "第“%1$s”个卡片的“%2$s”不能为空。", "ScenarioSimulationSaveValidator_1",
                        "tmc-mrm-business",new Object[]{}), (i + 1),
                                                               entryEntity3Obj.getDataEntityType().getProperties()
                                                                       .get("e_yieldcurve3").getDisplayName()));
            }
            // A reference card needs at least two interval rows. Its rows and interval change are
            // still checked after this error, so one card can report several faults.
            if ( entryEntity3Obj.getDynamicObjectCollection("entryentity4").size() < 2) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("第“%s”个卡片至少要配置2行区间。", "ScenarioSimulationSaveValidator_2",
                                                                         "tmc-mrm-business", new Object[] {i + 1}));
            }
            // Every reference card's rows are checked whatever their count: a unit on the first
            // row, and a left bound plus unit on each later row.
            for (int j = 0; j < entryEntity3Obj.getDynamicObjectCollection("entryentity4").size(); j++) {
                if (j == 0) {
                    this.validateMustInput(dataEntity,entryEntity3Obj.getDynamicObjectCollection("entryentity4").get(j),
                                           i, j, "unit");
                } else {
                    this.validateMustInput(dataEntity,entryEntity3Obj.getDynamicObjectCollection("entryentity4").get(j),
                                           i, j, "left", "unit");
                }
            }
            // A reference card passes only when one of its interval rows has both direction and
            // basis points.
            if (!this.validate_entry4(entryEntity3Obj.getDynamicObjectCollection("entryentity4"))) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("第“%s”个卡片下，请至少设置一个区间段的利率变动。", "ScenarioSimulationSaveValidator_8",
                                "tmc-mrm-business", new Object[] {i + 1})
                );
            }
        }

    }

    /**
     * 欲校验属性列表不为空，<br>
     * 若为空，将错误类的错误消息添加到扩展实体中
     *
     * @param dataEntity 单据扩展实体
     * @param fields     欲校验非空的属性列表
     */
    private void validateMustInput(ExtendedDataEntity dataEntity, String... fields) {
        // 获取单据实体对象
        DynamicObject billObj = dataEntity.getDataEntity();

        // The set gathers display names already reported, so two fields with the same label give
        // one message per call. It is rebuilt on every call, so repeated names across calls are
        // not merged.
        Set<String> fieldNames = new HashSet<>(8);
        for (String field : fields) {
            // 获取属性的显示名称
            String fieldName = billObj.getDataEntityType().getProperties().get(field)
                    .getDisplayName()
                    .getLocaleValue();

            // This header check uses EmptyUtil.isNoEmpty directly, not isValNull, so an Integer
            // zero in a header field is judged only by EmptyUtil.
            if (!EmptyUtil.isNoEmpty(billObj.get(field))){
                if (!fieldNames.contains(fieldName)) {
                    // 属性值为空，添加错误消息
                    this.addErrorMessage(dataEntity,
                                         ResManager.loadKDString(
                                                                 "“%s”不能为空。","ScenarioSimulationSaveValidator_3",
                                                                 "tmc-mrm-business",new Object[]{fieldName}));
                }
                fieldNames.add(fieldName);
            }

        }
    }

    /**
     * Works like validate_entry6 but reads e_upordown4 and e_bp4; findAny stops at the first row
     * with both set.
     */
    private boolean validate_entry4(DynamicObjectCollection entryEntity4) {
        if (EmptyUtil.isEmpty(entryEntity4)) {
            return false;
        }
        Optional<DynamicObject> op = entryEntity4.stream().filter(o -> {
            if (EmptyUtil.isAnyoneEmpty(o.get("e_upordown4"), o.get("e_bp4"))) {
                return false;
            }
            return true;
        }).findAny();
        return op.isPresent();
    }



    /**
     * 欲校验分录行属性列表不为空，<br>
     * 若为空，将错误类的错误消息添加到扩展实体中
     *
     * @param dataEntity    单据扩展实体
     * @param subEntryRow   分录行
     * @param rowIndex      分录行索引，从 0 开始
     * @param fields        分录欲校验非空的属性列表
     */
    private void validateMustInput1(
            ExtendedDataEntity dataEntity,
            DynamicObject subEntryRow,
            int rowIndex,
            String... fields) {

        // Reports each empty field of one flat entry row separately; the rowIndex passed in is
        // shown plus one.
        for (String field : fields) {
            if (isValNull(subEntryRow, field)) {
                // 属性值为空，添加错误消息
                this.addErrorMessage(dataEntity,
                                     String.format(ResManager.loadKDString(
                                                                           "第“%1$s”行分录的“%2$s”不能为空。",
                                                                           "ScenarioSimulationSaveValidator_5",
                                                                           "tmc-mrm-business",new Object[]{}),
                                                   (rowIndex + 1),
                                                   subEntryRow.getDataEntityType().getProperties()
                                                           .get(field).getDisplayName()
                                     ));
            }
        }

    }

    /**
     * 欲校验子单据体属性列表不为空，<br>
     * 若为空，将错误类的错误消息添加到扩展实体中
     *
     * @param dataEntity    单据扩展实体
     * @param subEntryRow   子分录行
     * @param rowIndex      单据体行索引，从 0 开始
     * @param subRowIndex   单据子分录的行索引，从 0 开始
     * @param fields        单据子分录欲校验非空的属性列表
     */
    private void validateMustInput(
            ExtendedDataEntity dataEntity,
            DynamicObject subEntryRow,
            int rowIndex,
            int subRowIndex,
            String... fields) {

        // Calls that pass both a card index and a sub-row index resolve to this overload. The
        // message shows both as 1-based numbers, e.g. (1, 2) appears as card 2, row 3.
        for (String field : fields) {
            if (isValNull(subEntryRow, field)) {
                // 属性值为空，添加错误消息
                this.addErrorMessage(dataEntity,
                                     String.format(ResManager.loadKDString(
                                                                           "第“%1$s”个卡片的第“%2$s”行子分录的“%3$s”不能为空。",
                                                                           "ScenarioSimulationSaveValidator_4",
                                                                           "tmc-mrm-business",new Object[]{}),
                                                   (rowIndex + 1),
                                                   (subRowIndex+1),
                                                   subEntryRow.getDataEntityType().getProperties()
                                                           .get(field).getDisplayName()
                                     ));
            }
        }

    }

    /**
     * 欲校验单据体属性列表不为空，<br>
     * 若为空，将错误类的错误消息添加到扩展实体中
     *
     * @param dataEntity    单据扩展实体
     * @param entryRow      单据体行
     * @param rowIndex      单据体行索引，从 0 开始
     * @param fields        单据体欲校验非空的属性列表
     */
    private void validateMustInput(
            ExtendedDataEntity dataEntity,
            DynamicObject entryRow,
            int rowIndex,
            String... fields) {

        // Reports each empty field of a single card row, with the card shown as rowIndex plus one.
        for (String field : fields) {
            if (isValNull(entryRow, field)) {
                // 属性值为空，添加错误消息
                this.addErrorMessage(dataEntity,
                                     String.format(ResManager.loadKDString(
                                                                           "第“%1$s”个卡片的“%2$s”不能为空。",
                                                                           "ScenarioSimulationSaveValidator_1",
                                                                           "tmc-mrm-business",new Object[]{}),
                                                   (rowIndex + 1),
                                                   entryRow.getDataEntityType().getProperties()
                                                           .get(field).getDisplayName()
                                 ));
            }
        }

    }

    /**
     * 判定属性是否为空数据
     *
     * @param dataObj   数据对象
     * @param field     属性名称
     */
    private boolean isValNull(DynamicObject dataObj, String field) {
        // An Integer 0 counts as empty, so a unit stored as Integer 0 is reported as missing.
        // Every other type, including Long or BigDecimal zero, is judged by EmptyUtil.isEmpty
        // alone.
        Object val = dataObj.get(field);
        if (val instanceof Integer) {
            // 整数为 0 时视为空
            if (((Integer) val).intValue() == 0){
                return true;
            }
        }
        return EmptyUtil.isEmpty(val);
    }
}
