package kd.tmc.mrm.common.helper;

import kd.bos.dataentity.entity.LocaleString;

/**
 * @Description 多语言文本格式化
 */
public class ResManagerHelper {

    /**
     * A new text with the arguments put into its placeholders (%s, %1$s, ...). Without arguments
     * the text is returned as it is, so a literal % in it stays.
     */
    public static LocaleString getLocalString(LocaleString text, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return new LocaleString(String.format(text.getLocaleValue(), args));
    }
}
