/*
 * Four counterparty kinds; getValue returns the constructor string, an entity name such as
 * bos_org, so it can be passed where an entity number is expected.
 */
package kd.tmc.mrm.common.enums;

/**
 * @Description 交易对手类型，值为交易对手基础资料的实体标识
 */
public enum CounterPartyTypeEnum {
    BD_FINORGINFO("bd_finorginfo"), // 金融机构
    BOS_ORG("bos_org"), // 法人组织
    BD_BIZPARTNER("bd_bizpartner"), // 商务伙伴
    FBD_OTHER("fbd_other"); // 其他

    private final String value;

    CounterPartyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
