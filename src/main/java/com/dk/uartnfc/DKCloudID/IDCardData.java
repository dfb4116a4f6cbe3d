package com.dk.uartnfc.DKCloudID;

import java.nio.charset.StandardCharsets;

/**
 * An ID card's fields, read from its 256-byte base text (UCS-2LE), whose bytes 248-249 hold the
 * card type: blank for the resident ID card, 'J' or 'I'.
 */
public class IDCardData {
    // GB 3304 nation codes 01-56
    private static final String[] NATIONS = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
            "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水",
            "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯",
            "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔",
            "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

    // 1: resident ID card; 2: 'J' (Hong Kong, Macao, Taiwan residence permit); 3: 'I' (foreign permanent resident); 0: other
    public int type;
    public String Name;
    public String Sex;
    public String Born;
    public String IDCardNo;
    // The resident ID card's nation; for type 2 the issue count, for type 3 the nationality code.
    public String Nation;
    public String Address;

    public IDCardData(byte[] text) {
        char t = (char) ((text[248] & 0xff) | (text[249] & 0xff) << 8);
        type = t == ' ' ? 1 : t == 'J' ? 2 : t == 'I' ? 3 : 0;
        if (type == 1 || type == 2) {
            Name = field(text, 0, 30);
            Sex = sex(field(text, 30, 2));
            Born = field(text, 36, 16);
            Address = field(text, 52, 70);
            IDCardNo = field(text, 122, 36);
            Nation = type == 1 ? nation(field(text, 32, 4)) : field(text, 238, 4);
        } else if (type == 3) {
            Name = field(text, 0, 120);
            Sex = sex(field(text, 120, 2));
            IDCardNo = field(text, 122, 30);
            Nation = field(text, 152, 6);
            Born = field(text, 220, 16);
        }
    }

    private static String field(byte[] text, int off, int len) {
        return new String(text, off, len, StandardCharsets.UTF_16LE).trim();
    }

    private static String sex(String code) {
        return code.equals("1") ? "男" : code.equals("2") ? "女" : code;
    }

    private static String nation(String code) {
        try {
            int n = Integer.parseInt(code);
            return n >= 1 && n <= NATIONS.length ? NATIONS[n - 1] : n == 97 ? "其他" : n == 98 ? "外国血统中国籍人士" : code;
        } catch (NumberFormatException e) {
            return code;
        }
    }
}
