/*
 * Checks a scenario simulation record on save and collects error messages with addErrorMessage
 * instead of throwing, so one record can report several problems at once. getSelector lists the
 * fields the framework must load so that validate can read them. For each entity, validate runs
 * six checks in a fixed order: the base currency for the organisation, the rank count, the
 * fluctuation value, the section entries, existing references, and the simulated rates. The rate
 * check picks one of four helpers from two flags: custom method or not, and multi-section or not.
 * Each helper checks rate columns 1 to simulatenum, using -100 to 100 inclusive for the percent
 * form and strictly above zero otherwise.
 */
package kd.tmc.mrm.business.validate.scenariosimulation;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.enums.ExScenarioMethodEnum;
import kd.tmc.mrm.common.enums.ExSectionTypeEnum;
import kd.tmc.mrm.common.enums.ExSimulateFormEnum;

public class ExScenarioSimulationSaveValidator extends AbstractTmcBizOppValidator {

	/**
	 * Upper bound on the numbered rate columns that getSelector requests. With 5, it loads
	 * simulateexrate1 to simulateexrate5 and subsimulateexrate1 to subsimulateexrate5.
	 */
	public static final int MAX_SIMULATE_EXRATE_COLUMN_COUNT = 5;

	@Override
	public List<String> getSelector() {
		// Starts from the parent's field list and appends to it, so the fields the base class
		// needs stay loaded.
		List<String> selector = super.getSelector();
		selector.add("org");
		selector.add("currency");
		selector.add("scenariomethod");
		selector.add("sectiontype");
		selector.add("sectionvalue");
		selector.add("rankcount");
		selector.add("simulateform");
		selector.add("simulatenum");
		selector.add("simulateentry");
		selector.add("simulatesubentry");
		selector.add("simulatesubentry.subsimulatecurrency");
		selector.add("simulateentry.simulatecurrency");
		// Each pass adds one column to both entry levels. For example, i = 0 adds simulateexrate1
		// and subsimulateexrate1, and i = 4 adds simulateexrate5 and subsimulateexrate5.
		for (int i = 0; i < MAX_SIMULATE_EXRATE_COLUMN_COUNT; i++) {
			selector.add("simulateentry.simulateexrate" + (i + 1));
			selector.add("simulatesubentry.subsimulateexrate" + (i + 1));
		}
		selector.add("sectionentry");
		selector.add("sectiondesc");
		selector.add("left");
		selector.add("unit");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		// Each entity is checked on its own, and every message is attached to the entity being
		// looped over. No check stops the ones after it.
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			validateCurrency(extendedDataEntity, dataEntity);
			validateRankCount(extendedDataEntity, dataEntity);
			validateSectionValue(extendedDataEntity, dataEntity);
			validateSection(extendedDataEntity, dataEntity);
			validateRefered(extendedDataEntity, dataEntity);
			validateSimulateExRate(extendedDataEntity, dataEntity);
		}

	}

	/**
	 * 校验 波动区间
	 * @param extendedDataEntity
	 * @param dataEntity
	 */
	private void validateSectionValue(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
		String sectionType = dataEntity.getString("sectiontype");
		// A fluctuation value is required only for the single-section type. Other section types
		// skip this check.
		if(ExSectionTypeEnum.isSingleSection(sectionType)){
			String sectionValue = dataEntity.getString("sectionvalue");
			if (EmptyUtil.isEmpty(sectionValue)) {
				this.addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("汇率波动区间(ymd)不能为空。", "ExScenarioSimulationSaveValidator_7", "tmc-mrm-business", new Object[0]));
			}
		}
	};

	/**
	 * 净敞口排名靠前币种数不能为空
	 * @param extendedDataEntity
	 * @param dataEntity
	 */
	private void validateRankCount(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
		String scenarioMethod = dataEntity.getString("scenariomethod");//推演方式
		// The rank count is required only when the method is the ranking one.
		if(ExScenarioMethodEnum.isRank(scenarioMethod)){
			Long rankCount = dataEntity.getLong("rankcount");
			if (EmptyUtil.isEmpty(rankCount)) {
				this.addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("净敞口排名靠前币种数不能为空。", "ExScenarioSimulationSaveValidator_6", "tmc-mrm-business", new Object[0]));
			}
		}
	}

	/**
	 * 校验本位币不能为空
	 * @param extendedDataEntity
	 * @param dataEntity
	 */
	private void validateCurrency(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
		DynamicObject org = dataEntity.getDynamicObject("org");
		DynamicObject currency = dataEntity.getDynamicObject("currency");//本位币
		// The error is raised only when an organisation is set but has no base currency. If no
		// organisation is set, this check adds nothing. The message names the organisation by its
		// name field.
		if (org != null && currency == null) {
			this.addErrorMessage(extendedDataEntity,
					String.format(ResManager.loadKDString("”%s”分析主体无法找到对应的本位币，请先维护本位币。", "ExScenarioSimulationSaveValidator_0", "tmc-mrm-business", new Object[0]), org.getString("name")));
		}
	}

	/**
	 * 校验是否被引用
	 * @param extendedDataEntity
	 * @param data
	 */
	private void validateRefered(ExtendedDataEntity extendedDataEntity, DynamicObject data) {
		Long id = (Long) data.getPkValue();
		// With no primary key there is no stored record to find references for, so the lookup is
		// skipped.
		if (EmptyUtil.isEmpty(id)) {
			return;
		}
		// Any reference found under the "mrm_ex_scenario_sim" key adds one error saying the record
		// is used by sensitivity analysis documents and cannot be modified.
		List<BaseDataRefenceKey> allRefs = BaseDataRefrenceHelper.getAllRefs("mrm_ex_scenario_sim", data.getPkValue());
		if (!EmptyUtil.isEmpty(allRefs)) {
			this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("已被敏感性分析单据引用，不能修改。", "ExScenarioSimulationSaveValidator_1", "tmc-mrm-business", new Object[0]));
		}
	}

	/**
	 * 校验 模拟汇率
	 * @param extendedDataEntity
	 * @param dataEntity
	 */
	private void validateSimulateExRate(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
		String scenarioMethod = dataEntity.getString("scenariomethod");//推演方式
		String sectionType = dataEntity.getString("sectiontype");//波动区间类型
		String simulateForm = dataEntity.getString("simulateform");//模拟形式
		int simulatenum = dataEntity.getInt("simulatenum");//设置几次
		// The percent form changes the rate rule from strictly positive to the inclusive range
		// -100 to 100.
		boolean isPercentSimulateFormEnum = ExSimulateFormEnum.isPercent(simulateForm);//是否设置百分比
		// The custom method allows several rate rows, each with its own currency that must be
		// filled. The non-custom path allows exactly one row and does not check its currency.
		if(ExScenarioMethodEnum.isDefine(scenarioMethod)){//自定义推演方式
			if(ExSectionTypeEnum.isMutilSection(sectionType)){//缺口区间段
				defineMutilSectionValidation(extendedDataEntity, dataEntity, isPercentSimulateFormEnum, simulatenum);
			}else{
				defineUnMutilSectionValidation(extendedDataEntity, dataEntity, isPercentSimulateFormEnum, simulatenum);
			}
		}else {//非自定义推演方式
			if(ExSectionTypeEnum.isMutilSection(sectionType)){
				unDefineMutilSectionValidation(extendedDataEntity, dataEntity, isPercentSimulateFormEnum, simulatenum);
			}else{
				unDefineUnMutilSectionValidation(extendedDataEntity, dataEntity, isPercentSimulateFormEnum, simulatenum);
			}
		}
	}

	/**
	 * 非自定义推演方式，校验非缺口区间段
	 */
	private void unDefineUnMutilSectionValidation(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity,
			boolean isPercentSimulateFormEnum, int simulatenum) {
		DynamicObjectCollection simulateentryList = dataEntity.getDynamicObjectCollection("simulateentry");
		// Non-custom, single section: the header must have exactly one rate row. Zero rows or more
		// than one row returns early, so the rate columns are not checked.
		if(simulateentryList.size()<=0){
			this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("模拟汇率分录不能为空。", "ExScenarioSimulationSaveValidator_4", "tmc-mrm-business", new Object[0]));
			return;
		}
		if(simulateentryList.size()>1){
			this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("模拟汇率分录最多只能有一行。", "ExScenarioSimulationSaveValidator_5", "tmc-mrm-business", new Object[0]));
			return;
		}
		DynamicObject simulateEntry = simulateentryList.get(0);
		if (isPercentSimulateFormEnum) {
			// Only columns 1 to simulatenum are read. For example, with simulatenum = 2 and values
			// 50 and -120, column 2 falls outside the range and the method returns after one
			// message. The row number in the message is always 1 because only one row is allowed.
			for (int j = 0; j < simulatenum; j++) {
				BigDecimal subSimulateExrate = simulateEntry.getBigDecimal("simulateexrate" + (j + 1));
				if (subSimulateExrate.compareTo(BigDecimal.valueOf(-100)) < 0
						|| subSimulateExrate.compareTo(BigDecimal.valueOf(100)) > 0) {
					this.addErrorMessage(extendedDataEntity,
							String.format(ResManager.loadKDString("模拟汇率分录第%s行的模拟汇率要大于等于-100且小于等于100。", "ExScenarioSimulationSaveValidator_11", "tmc-mrm-business", new Object[0]), 1));
					return;
				}
			}
		} else {
			for (int j = 0; j < simulatenum; j++) {
				BigDecimal subSimulateExrate = simulateEntry.getBigDecimal("simulateexrate" + (j + 1));
				// Zero is rejected as well: 0 fails and 0.01 passes. The first failing column ends
				// the method.
				if (subSimulateExrate.compareTo(BigDecimal.ZERO) <= 0) {
					this.addErrorMessage(extendedDataEntity,
							String.format(ResManager.loadKDString("模拟汇率分录第%s行的模拟汇率要大于0。", "ExScenarioSimulationSaveValidator_13", "tmc-mrm-business", new Object[0]), 1));
					return;
				}
			}
		}
	}

	/**
	 * 非自定义推演方式，校验缺口区间段
	 */
	private void unDefineMutilSectionValidation(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity,
			boolean isPercentSimulateFormEnum, int simulatenum) {
		DynamicObjectCollection sectionentryList = dataEntity.getDynamicObjectCollection("sectionentry");
		// Non-custom, multi-section: each section must hold exactly one sub-row. `continue` moves
		// on to the next section, so one bad section does not hide problems in later ones.
		for (DynamicObject sectionentry : sectionentryList) {
			String sectionDesc = sectionentry.getString("sectiondesc");
			DynamicObjectCollection simulatesubentryList = sectionentry.getDynamicObjectCollection("simulatesubentry");
			if(simulatesubentryList.size()<=0){
				this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("%1$s区间段的模拟汇率分录不能为空。", "ExScenarioSimulationSaveValidator_10", "tmc-mrm-business", new Object[0]), sectionDesc));
				continue;
			}
			if(simulatesubentryList.size()>1){
				this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("%1$s区间段的模拟汇率分录最多只能有一行。", "ExScenarioSimulationSaveValidator_9", "tmc-mrm-business", new Object[0]), sectionDesc));
				continue;
			}
			DynamicObject subSimulateEntry = simulatesubentryList.get(0);
			if (isPercentSimulateFormEnum) {
				for (int j = 0; j < simulatenum; j++) {
					BigDecimal subSimulateExrate = subSimulateEntry.getBigDecimal("subsimulateexrate" + (j + 1));
					if (subSimulateExrate.compareTo(BigDecimal.valueOf(-100)) < 0
							|| subSimulateExrate.compareTo(BigDecimal.valueOf(100)) > 0) {
						this.addErrorMessage(extendedDataEntity,
								String.format(ResManager.loadKDString("%1$s区间段的模拟汇率分录第%2$s行的模拟汇率要大于等于-100且小于等于100。", "ExScenarioSimulationSaveValidator_8", "tmc-mrm-business", new Object[0]), sectionDesc, 1));
						// `break` stops at the first failing column, so each section reports at
						// most one rate message.
						break;
					}
				}
			} else {
				for (int j = 0; j < simulatenum; j++) {
					BigDecimal subSimulateExrate = subSimulateEntry.getBigDecimal("subsimulateexrate" + (j + 1));
					if (subSimulateExrate.compareTo(BigDecimal.ZERO) <= 0) {
						this.addErrorMessage(extendedDataEntity,
								String.format(ResManager.loadKDString("%1$s区间段的模拟汇率分录第%2$s行的模拟汇率要大于0。", "ExScenarioSimulationSaveValidator_12", "tmc-mrm-business", new Object[0]), sectionDesc, 1));
						break;
					}
				}
			}
		}
	}


	/**
	 * 自定义推演方式，非缺口区间段校验
	 * @param extendedDataEntity
	 * @param dataEntity
	 * @param isPercentSimulateFormEnum
	 * @param simulatenum
	 */
	private void defineUnMutilSectionValidation(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity,
			boolean isPercentSimulateFormEnum, int simulatenum) {
		DynamicObjectCollection simulateentryList = dataEntity.getDynamicObjectCollection("simulateentry");
		// Unlike the non-custom path, there is no return here. With an empty list the loop below
		// simply does not run.
		if(simulateentryList.size()<=0){
			this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("模拟汇率分录不能为空。", "ExScenarioSimulationSaveValidator_4", "tmc-mrm-business", new Object[0]));
		}
		// For each row, the currency check and the rate check run independently, so one row can
		// report both a missing currency and a bad rate. Row numbers in messages start at 1 (i +
		// 1).
		for (int i = 0; i < simulateentryList.size(); i++) {
			DynamicObject simulateEntry = simulateentryList.get(i);
			DynamicObject currency = simulateEntry.getDynamicObject("simulatecurrency");
			if (currency == null) {
				this.addErrorMessage(extendedDataEntity,
						String.format(ResManager.loadKDString("模拟汇率分录第%s行币种未填。", "ExScenarioSimulationSaveValidator_3", "tmc-mrm-business", new Object[0]), i + 1));
			}
			if (isPercentSimulateFormEnum) {
				for (int j = 0; j < simulatenum; j++) {
					BigDecimal subSimulateExrate = simulateEntry.getBigDecimal("simulateexrate" + (j + 1));
					if (subSimulateExrate.compareTo(BigDecimal.valueOf(-100)) < 0
							|| subSimulateExrate.compareTo(BigDecimal.valueOf(100)) > 0) {
						this.addErrorMessage(extendedDataEntity,
								String.format(ResManager.loadKDString("模拟汇率分录第%s行的模拟汇率要大于等于-100且小于等于100。", "ExScenarioSimulationSaveValidator_11", "tmc-mrm-business", new Object[0]), i + 1));
						// Only the first out-of-range column of this row is reported. Later rows
						// are still checked.
						break;
					}
				}
			} else {
				for (int j = 0; j < simulatenum; j++) {
					BigDecimal subSimulateExrate = simulateEntry.getBigDecimal("simulateexrate" + (j + 1));
					if (subSimulateExrate.compareTo(BigDecimal.ZERO) <= 0) {
						this.addErrorMessage(extendedDataEntity,
								String.format(ResManager.loadKDString("模拟汇率分录第%s行的模拟汇率要大于0。", "ExScenarioSimulationSaveValidator_13", "tmc-mrm-business", new Object[0]), i + 1));
						break;
					}
				}
			}
		}
	}

	/**
	 * 自定义推演方式，校验缺口区间段
	 */
	private void defineMutilSectionValidation(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity,
			boolean isPercentSimulateFormEnum, int simulatenum) {
		DynamicObjectCollection sectionentryList = dataEntity.getDynamicObjectCollection("sectionentry");
		// Custom, multi-section: every section needs at least one sub-row, but there is no upper
		// limit. Each sub-row is checked like a header row in the custom single-section path, and
		// the section's description is added to the message.
		for (DynamicObject sectionentry : sectionentryList) {
			String sectionDesc = sectionentry.getString("sectiondesc");
			DynamicObjectCollection simulatesubentryList = sectionentry.getDynamicObjectCollection("simulatesubentry");
			if(simulatesubentryList.size()<=0){
				this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("%1$s区间段的模拟汇率分录不能为空。", "ExScenarioSimulationSaveValidator_10", "tmc-mrm-business", new Object[0]), sectionDesc));
				continue;
			}
			// Sub-row numbers in messages start at 1 within each section. For example, a missing
			// currency in the second sub-row of a section is reported as row 2 with that section's
			// description.
			for (int i = 0; i < simulatesubentryList.size(); i++) {
				DynamicObject simulateentry = simulatesubentryList.get(i);
				DynamicObject currency = simulateentry.getDynamicObject("subsimulatecurrency");
				if (currency == null) {
					this.addErrorMessage(extendedDataEntity,
							String.format(ResManager.loadKDString("%1$s区间段的模拟汇率分录第%2$s行币种未填。", "ExScenarioSimulationSaveValidator_2", "tmc-mrm-business", new Object[0]), sectionDesc, i + 1));
				}
				if (isPercentSimulateFormEnum) {
					for (int j = 0; j < simulatenum; j++) {
						BigDecimal subSimulateExrate = simulateentry.getBigDecimal("subsimulateexrate" + (j + 1));
						if (subSimulateExrate.compareTo(BigDecimal.valueOf(-100)) < 0
								|| subSimulateExrate.compareTo(BigDecimal.valueOf(100)) > 0) {
							this.addErrorMessage(extendedDataEntity,
									String.format(ResManager.loadKDString("%1$s区间段的模拟汇率分录第%2$s行的模拟汇率要大于等于-100且小于等于100。", "ExScenarioSimulationSaveValidator_8", "tmc-mrm-business", new Object[0]), sectionDesc, i + 1));
							// `break` leaves only this sub-row's column loop, so the remaining
							// sub-rows and sections are still checked.
							break;
						}
					}
				} else {
					for (int j = 0; j < simulatenum; j++) {
						BigDecimal subSimulateExrate = simulateentry.getBigDecimal("subsimulateexrate" + (j + 1));
						if (subSimulateExrate.compareTo(BigDecimal.ZERO) <= 0) {
							this.addErrorMessage(extendedDataEntity,
									String.format(ResManager.loadKDString("%1$s区间段的模拟汇率分录第%2$s行的模拟汇率要大于0。", "ExScenarioSimulationSaveValidator_12", "tmc-mrm-business", new Object[0]), sectionDesc, i + 1));
							break;
						}
					}
				}
			}
		}
	}

	
	/**
	 * 校验 区间段
	 * @param extendedDataEntity
	 * @param data
	 */
	private void validateSection(ExtendedDataEntity extendedDataEntity, DynamicObject data) {
		String sectiontype = data.getString("sectiontype");
		// Applies only to the multi-section type. The single-section value is handled by
		// validateSectionValue instead.
		if (ExSectionTypeEnum.isMutilSection(sectiontype)) {
			// The size checks run in this order: more than 50, then exactly 1, then 0. Each one
			// returns before the per-row checks, so only 2 to 50 sections reach the checks below.
			if (data.getDynamicObjectCollection("sectionentry").size() > 50) {
				this.addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("缺口区间段个数不能超过50。", "SectionCfgSaveValidator_3", "tmc-mrm-business", new Object[0]));
				return;
			} else if (data.getDynamicObjectCollection("sectionentry").size() == 1) {
				this.addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("至少设置2个缺口区间段。", "SectionCfgSaveValidator_4", "tmc-mrm-business", new Object[0]));
				return;
			} else if (data.getDynamicObjectCollection("sectionentry").size() == 0) {
				this.addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("缺口区间段没有设置。", "SectionCfgSaveValidator_1", "tmc-mrm-business", new Object[0]));
				return;
			}
			// Starts at the second row, so the first row's left point is never required. A left
			// value of 0 counts as not set. For example, with left values 0, 5 and 0, only row 3
			// is reported.
			for (int i = 1; i < data.getDynamicObjectCollection("sectionentry").size(); i++) {
				if (data.getDynamicObjectCollection("sectionentry").get(i).getInt("left") == 0) {
					this.addErrorMessage(extendedDataEntity,
							ResManager.loadKDString("第%s行的区间段左侧点没有设置。", "SectionCfgSaveValidator_0", "tmc-mrm-business", new Object[]{i + 1}));
				}
			}
			// Only the first section row's unit is checked.
			if (EmptyUtil
					.isEmpty(data.getDynamicObjectCollection("sectionentry").get(0).get("unit"))) {
				this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("区间段时间长度没有设置。", "SectionCfgSaveValidator_2", "tmc-mrm-business", new Object[0]));
			}
		}
	}
}
