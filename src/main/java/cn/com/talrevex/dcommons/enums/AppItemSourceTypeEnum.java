/*
 * Lists the source types of an app item, each pairing an int code with a Chinese description, and
 * maps a stored code back to a constant by scanning values() linearly. Codes 28 and 42 each appear
 * on two constants.
 */
package cn.com.talrevex.dcommons.enums;

public enum AppItemSourceTypeEnum {
    SourceTypeNormal(0, "普通兑换"),

    SourceTypeOperatingActivity(1, "运营活动创建的AppItem"),

    SourceTypeTalrevexActivity(2, "示例专题活动"),

    SourceTypeSingleLottery(3, "单品抽奖活动"),

    SourceTypeManualLottery(4, "手动开奖活动"),

    SourceTypeTalrevexActivityItem(5, "专题活动的兑换项入口"),

    SourceTypeTalrevexActivitySingleLottery(6, "专题活动的单品抽奖的兑换项入口"),

    SourceTypeAppShakeLottery(7, "摇一摇抽奖"),

    SourceTypeAppScratchCardLottery(8, "刮刮卡抽奖"),

    SourceTypeHdtoolTiger(9, "老虎机"),

    SourceTypeHdtoolTurntable(10, "活动工具大转盘"),

    SourceTypeHdtoolFlop(12, "活动工具趣味翻牌"),

    SourceTypeHdtoolSmashg(13, "活动工具砸彩蛋"),

    SourceTypeSecondsKill(11, "秒杀专题"),

    SourceTypeGameSanta(20, "游戏，打劫圣诞老人"),

    SourceTypeGameYearAward(21, "游戏，数年终奖"),

    SourceTypeGameGirl(22, "游戏，女神pk"),

    SourceTypeGameJiong(23, "游戏，人在囧途"),

    SourceTypeTalrevexQuestionAnswer(30, "示例答题活动"),

    SourceTypeTalrevexQuizz(41, "示例测试题活动"),

    SourceTypeTalrevexSeckill(40,"秒杀活动"),

    SourceTypeTalrevexNgame(28, "新游戏"),

    SourceTypeTalrevexGuess(42, "示例竞猜"),

    SourceTypeNgame(28, "新游戏"),

    SourceTypeGuess(42, "竞猜"),

    /**
     * 积分游戏类兑换项
     */
    SourceTypeCreditGame(46, "积分游戏"),
    ;

    private int code;

    private String desc;

    AppItemSourceTypeEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Returns the first constant in declaration order whose code matches, or null when none
     * matches. Example: code 28 reaches SourceTypeTalrevexNgame before SourceTypeNgame and returns
     * it, so SourceTypeNgame and SourceTypeGuess are never returned. Each call copies the constant
     * array through values().
     */
    public static AppItemSourceTypeEnum getAppItemSourceTypeEnum (int code)  {
        AppItemSourceTypeEnum[] values = AppItemSourceTypeEnum.values();
        for (AppItemSourceTypeEnum value : values) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return null;
    }
}
