/*
 * Loads one exchange-rate scenario simulation scheme by id and turns its entries into lists of
 * simulated rates, then answers lookups by currency, term date and simulation position. The
 * constructor reads the scheme's method, section type and form flags and fills one of three
 * structures: per-section currency maps, per-row non-currency lists, or a single non-section list.
 * getSimulateExRateList picks among them from those flags, converts percentage values against the
 * supplied legal rate, and for single-section schemes falls back to that rate outside the term.
 * getSimulateExRateByIndex and getSimulateNameArr read the same state, which only the constructor
 * assigns.
 */
package kd.tmc.mrm.business.service.scenariosimulation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.mrm.common.enums.ExScenarioMethodEnum;
import kd.tmc.mrm.common.enums.ExSectionTypeEnum;
import kd.tmc.mrm.common.enums.ExSimulateFormEnum;
import kd.tmc.mrm.common.model.section.MatchResult;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

public class ExScenarioSimulationService {

	/**
	 * Base date from which sectionvalue and the multi-section configuration turn terms into
	 * calendar dates.
	 */
	private Date draftDate;
	private DynamicObject entity;
	/**
	 * Number of simulated rates per row; the constructor reads exactly this many numbered columns
	 * from each row.
	 */
	private int simulateNum;
	private int rankcount;

	/**
	 * Filled only with currencies of define-type rows; for multi-section schemes only the first
	 * section entry contributes.
	 */
	private Set<Long> currencySet;
	/**
	 * Holds one list only for non-multi, non-define schemes; each entry row overwrites it, so the
	 * last row's values are kept.
	 */
	private List<BigDecimal> nonSectionNonCurrSimulateList;
	/**
	 * One list per entry row, appended row after row across every section entry.
	 */
	private List<List<BigDecimal>> sectionNonCurrSimulateList;
	/**
	 * One currency-to-rates map per section entry in multi-section schemes; otherwise holds the
	 * single shared map.
	 */
	private List<Map<Long, List<BigDecimal>>> sectionCurr2SimulateList;

	private SectionCfgModel sectionCfgModel;

	private boolean isDefineScenarioType;
	private boolean isMutilSection;
	private boolean isSingleSection;
	private boolean isPercentSimulateForm;
	private String sectionvalue;

	/**
	 * @return 模拟汇率名称,比如[模拟汇率(6.19),模拟汇率(6.29)]、[模拟汇率1,模拟汇率2]
	 */
	public String[] getSimulateNameArr() {
		String[] simulateNameArr = new String[simulateNum];
		// Only the plain single-list case shows the actual values in names; every other case is
		// numbered from 1.
		if (!isMutilSection && !isDefineScenarioType) {
			for (int i = 0; i < simulateNum; i++) {
				BigDecimal simulateExRate = nonSectionNonCurrSimulateList.get(i);
				String suffix = isPercentSimulateForm ? "%" : "";
				// Drops trailing zeros so 6.1900 prints as 6.19, giving "模拟汇率(6.19)", or
				// "模拟汇率(6.19%)" in percentage form.
				BigDecimal exRate = simulateExRate.stripTrailingZeros();
				simulateNameArr[i] = String.format(
						ResManager.loadKDString("模拟汇率(%1$s%2$s)", "ExScenarioSimulationService_0", "tmc-mrm-business", new Object[0]),
						exRate.toPlainString(), suffix);
			}
		} else {
			for (int i = 0; i < simulateNum; i++) {
				simulateNameArr[i] = String.format(
						ResManager.loadKDString("模拟汇率%s", "ExScenarioSimulationService_1", "tmc-mrm-business", new Object[0]), i + 1);
			}
		}
		return simulateNameArr;
	}

	/**
	 * @return 方案币别值集合
	 */
	public Set<Long> getCurrencySet() {
		// Returns null rather than an empty set, so callers must null-check.
		if (EmptyUtil.isEmpty(currencySet)) {
			return null;
		}
		return currencySet;
	}

	/**
	 * @param currenyId 币别id
	 * @param date      期限日期
	 * @param exrate    法币汇率,可传null
	 * @return 给定币别、期限日期下的模拟汇率列表
	 */
	public List<BigDecimal> getSimulateExRateList(Long currenyId, Date date, BigDecimal exrate) {
		if (entity == null) {
			return null;
		}

		// With no legal rate, every percentage-form result becomes zero.
		exrate = exrate == null ? BigDecimal.ZERO : exrate;
		List<BigDecimal> simulateList = new ArrayList<>(simulateNum);

		// 根据是否有币别定义情景、是否多期限情景,返回模拟汇率列表
		if (isMutilSection) {
			// 多期限
			if (sectionCfgModel == null) {
				// Returns an empty list, not null, when no section configuration was built.
				return simulateList;
			}

			// Maps the term date to a section position through the configuration built from
			// draftDate.
			MatchResult matchResult = sectionCfgModel.get(date);
			int index = matchResult.getIndex();

			if (isDefineScenarioType) {
				// 币别定义
				if (date == null) {
					// 期限值为空时,默认取最后一个期限区间的汇率
					index = sectionCurr2SimulateList.size() - 1;
				}

				Map<Long, List<BigDecimal>> curr2SimulateList = sectionCurr2SimulateList.get(index);
				// A currency with no row in this section yields an empty result list.
				List<BigDecimal> simulateExRateList = curr2SimulateList.get(currenyId);
				if (!EmptyUtil.isEmpty(simulateExRateList)) {
					for (BigDecimal simulate : simulateExRateList) {
						if (isPercentSimulateForm) {
							// Percentage form applies exrate × (1 + value / 100). The quotient is
							// exact, so 2.1250 gives 0.02125, and a legal rate of 6.50 with 5.00
							// becomes 6.825.
							simulateList.add(exrate.multiply(BigDecimal.ONE.add(simulate.divide(Constants.ONE_HUNDRED))));
						} else {
							simulateList.add(simulate);
						}
					}
				}
			} else {
				// 非币别定义
				if (date == null) {
					// A null date selects the last stored list, as in the currency branch.
					index = sectionNonCurrSimulateList.size() - 1;
				}
				List<BigDecimal> sectionSimulateList = sectionNonCurrSimulateList.get(index);
				for (BigDecimal simulateExRate : sectionSimulateList) {
					if (isPercentSimulateForm) {
						simulateList.add(exrate.multiply(BigDecimal.ONE.add(simulateExRate.divide(Constants.ONE_HUNDRED))));
					} else {
						simulateList.add(simulateExRate);
					}
				}
			}
		} else {
			// 单期限、非期限
			boolean inSingleSection = isInSingleSection(date);
			// Non-multi schemes keep their only currency map at position 0.
			if (isDefineScenarioType) {
				// 币别定义
				Map<Long, List<BigDecimal>> curr2SimulateList = sectionCurr2SimulateList.get(0);
				List<BigDecimal> simulateExRateList = curr2SimulateList.get(currenyId);
				if (!EmptyUtil.isEmpty(simulateExRateList)) {
					for (BigDecimal simulate : simulateExRateList) {
						BigDecimal simulateExRate;
						if (isPercentSimulateForm) {
							simulateExRate = exrate.multiply(BigDecimal.ONE.add(simulate.divide(Constants.ONE_HUNDRED)));
						} else {
							simulateExRate = simulate;
						}
						// 单期限情景,如果值20d,其他期限下模拟汇率=法币汇率
						if (isSingleSection && !inSingleSection) {
							simulateExRate = exrate;
						}

						simulateList.add(simulateExRate);
					}
				}
			} else {
				// 非币别定义
				for (BigDecimal nonSectionNonCurrExRate : nonSectionNonCurrSimulateList) {
					BigDecimal simulateExRate;
					if (isPercentSimulateForm) {
						simulateExRate = exrate
								.multiply(BigDecimal.ONE.add(nonSectionNonCurrExRate.divide(Constants.ONE_HUNDRED)));
					} else {
						simulateExRate = nonSectionNonCurrExRate;
					}

					// Outside the single term, each position still gets an entry, so the list
					// length stays equal to the number of stored values.
					if (isSingleSection && !inSingleSection) {
						simulateExRate = exrate;
					}
					simulateList.add(simulateExRate);
				}
			}
		}
		return simulateList;
	}

	/**
	 * @param currenyId     币别id
	 * @param date          期限日期
	 * @param exrate        法币汇率,可传null
	 * @param simulateIndex 从1开始,不超过模拟数量
	 * @return 给定币别、期限日期、模拟位置下的模拟汇率
	 */
	public BigDecimal getSimulateExRateByIndex(Long currenyId, Date date, BigDecimal exrate, int simulateIndex) {
		if (entity == null) {
			return null;
		}

		// Positions are 1-based: with simulateNum 3, positions 1 to 3 are valid and 0 or 4 give
		// null.
		if (simulateIndex > this.simulateNum || simulateIndex < 1) {
			return null;
		}

		// Builds the full list and picks one element, so each call repeats the whole lookup.
		List<BigDecimal> simulateExRateList = getSimulateExRateList(currenyId, date, exrate);
		if (!EmptyUtil.isEmpty(simulateExRateList)) {
			// Position 3 reads element 2 of the list.
			return simulateExRateList.get(simulateIndex - 1);
		}
		return null;
	}

	/**
	 * @param id        方案ID
	 * @param draftDate 用于计算期限日期的基准日期
	 */
	public ExScenarioSimulationService(Long id, Date draftDate) {
		this.draftDate = draftDate;

		// If no scheme is found, every field stays at its default and both rate getters return
		// null.
		entity = TmcDataServiceHelper.loadSingle(id, "mrm_ex_scenario_sim");
		if (entity != null) {
			String scenarioMethod = entity.getString("scenariomethod");
			String sectiontype = entity.getString("sectiontype");
			String simulateForm = entity.getString("simulateform");
			sectionvalue = entity.getString("sectionvalue");
			rankcount = entity.getInt("rankcount");
			simulateNum = entity.getInt("simulatenum");
			isDefineScenarioType = ExScenarioMethodEnum.isDefine(scenarioMethod);
			isPercentSimulateForm = ExSimulateFormEnum.isPercent(simulateForm);
			isMutilSection = ExSectionTypeEnum.isMutilSection(sectiontype);

			// Only multi-section schemes get a configuration; getSimulateExRateList returns an
			// empty list for them without it.
			if (isMutilSection) {
				sectionCfgModel = new SectionCfgModel(entity, draftDate);
			}

			isSingleSection = ExSectionTypeEnum.isSingleSection(sectiontype);

			if (ExSectionTypeEnum.isMutilSection(sectiontype)) {
				// 多期限
				DynamicObjectCollection sectionEntryList = entity.getDynamicObjectCollection("sectionentry");

				sectionCurr2SimulateList = new ArrayList<>(sectionEntryList.size());
				sectionNonCurrSimulateList = new ArrayList<>(sectionEntryList.size());

				for (int z = 0; z < sectionEntryList.size(); z++) {
					DynamicObject sectionEntry = sectionEntryList.get(z);
					DynamicObjectCollection simulateSubEntryList = sectionEntry.getDynamicObjectCollection("simulatesubentry");
					Map<Long, List<BigDecimal>> subSimulateExrateMap = new HashMap<>(simulateSubEntryList.size());
					// The currency set is sized and filled from the first section entry only.
					if (z == 0) {
						currencySet = new HashSet<>(simulateSubEntryList.size() * 2);
					}

					for (int i = 0; i < simulateSubEntryList.size(); i++) {
						DynamicObject simulateSubEntry = simulateSubEntryList.get(i);

						List<BigDecimal> simulateList = new ArrayList<>(simulateNum);
						for (int j = 0; j < simulateNum; j++) {
							// Columns are named subsimulateexrate1 up to subsimulateexrateN where
							// N is simulateNum.
							BigDecimal subSimulateExRate = simulateSubEntry.getBigDecimal("subsimulateexrate" + (j + 1));
							simulateList.add(subSimulateExRate);
						}

						if (isDefineScenarioType) {
							// 币别定义
							DynamicObject currency = simulateSubEntry.getDynamicObject("subsimulatecurrency");
							// Rows without a currency are skipped in define mode.
							if (currency != null) {
								long currId = currency.getLong("id");
								subSimulateExrateMap.put(currId, simulateList);
								if (z == 0) {
									currencySet.add(currId);
								}
							}
						} else {
							// 非币别定义
							sectionNonCurrSimulateList.add(simulateList);
						}
					}
					// Adding one map per section keeps map positions aligned with section entries.
					if (isDefineScenarioType) {
						sectionCurr2SimulateList.add(subSimulateExrateMap);
					}
				}
			} else {
				// 非多期限
				DynamicObjectCollection simulateeEntryList = entity.getDynamicObjectCollection("simulateentry");
				sectionCurr2SimulateList = new ArrayList<>(1);
				// Created even for non-define schemes, where it stays empty and getCurrencySet
				// returns null.
				currencySet = new HashSet<>(simulateeEntryList.size());

				if (!EmptyUtil.isEmpty(simulateeEntryList)) {
					// A single map collects every currency row of the scheme.
					Map<Long, List<BigDecimal>> subSimulateExrateMap = new HashMap<>(simulateeEntryList.size());
					for (DynamicObject simulateeEntry : simulateeEntryList) {

						List<BigDecimal> simulateList = new ArrayList<>(simulateNum);
						for (int i = 0; i < simulateNum; i++) {
							BigDecimal simulateExRate = simulateeEntry.getBigDecimal("simulateexrate" + (i + 1));
							simulateList.add(simulateExRate);
						}

						if (isDefineScenarioType) {
							// 币别定义
							DynamicObject currency = simulateeEntry.getDynamicObject("simulatecurrency");
							if (currency != null) {
								currencySet.add(currency.getLong("id"));
								subSimulateExrateMap.put(currency.getLong("id"), simulateList);
								// The same map object is added once per currency row, so position
								// 0 always refers to it.
								sectionCurr2SimulateList.add(subSimulateExrateMap);
							}
						} else {
							// 非币别定义,只有一组汇率
							nonSectionNonCurrSimulateList = simulateList;
						}
					}
				}
			}
		}
	}

	public int getRankcount() {
		return rankcount;
	}

	/**
	 * Tells whether a date falls before the end of the single term computed from sectionvalue and
	 * draftDate.
	 */
	private boolean isInSingleSection(Date date) {
		if (EmptyUtil.isEmpty(sectionvalue)) {
			// An empty term counts as outside, so single-section lookups fall back to the legal
			// rate.
			return false;
		}
		Date endDate = TermUtils.getDateByBaseDate4ymd(sectionvalue, draftDate);
		// A null date or uncomputable end date is likewise treated as outside the term.
		if (EmptyUtil.isAnyoneEmpty(date, endDate)) {
			return false;
		} else {
			// Strictly before: a date equal to the end date is outside the term.
			return date.before(endDate);
		}
	}
}
