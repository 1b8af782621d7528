/*
 * Lists the source types a banner can point to, each pairing an int code with a Chinese
 * description. The constants only carry data, and there is no lookup from code to constant. Codes
 * are not unique: 5, 28 and 42 each belong to two constants, so any code-based matching has to
 * decide which one it means.
 */
package cn.com.talrevex.dcommons.enums;

public enum AppBannerSourceTypeEnum {
    SourceTypeMannual(0,"人工配制地址"),

    SourceTypeOperatingActivity(1,"运营活动配制"),

    SourceTypeMannualUrl(2,"人工配置 url"),

    SourceTypeTalrevexActivity(3,"专题活动"),

    SourceTypeSingleLottery(4,"单品抽奖"),

    SourceTypeList(5,"指向列表类型"),

    //兼容之前的枚举 之后的开发使用 SourceTypeList
    @Deprecated
    SourceTypeManualLottery(5,"手动开奖"),

    SourceTypeShakeLottery(6,"摇一摇抽奖"),

    SourceTypeScratchCardLottery(7,"刮刮乐抽奖"),

    SourceTypeHdturntable(8,"活动工具幸运转盘"),

    SourceTypeTiger(9,"刮刮乐抽奖"),

    SourceTypeFlop(12,"趣味翻牌"),

    SourceTypeSmashg(13,"砸彩蛋"),

    SourceTypeSecondsKill(11,"秒杀专题"),

    SourceTypeGameSanta(20,"游戏，打劫圣诞老人"),

    SourceTypeGameYearAward(21,"游戏，数年终奖"),

    SourceTypeGameGirl(22,"游戏，女神pk"),

    SourceTypeGameJiong(23,"游戏，人在囧途"),

    SourceTypeTalrevexQuestionAnswer(30, "示例答题活动"),

    SourceTypeTalrevexQuizz(41, "示例测试题活动"),

    SourceTypeTalrevexSeckill(40,"秒杀活动"),

    SourceTypeTalrevexNgame(28, "新游戏"),

    SourceTypeTalrevexGuess(42, "示例竞猜"),

    /**
     * Shares code 28 with SourceTypeTalrevexNgame, so the two are equal by code.
     */
    SourceTypeNgame(28, "新游戏"),

    SourceTypeGuess(42, "竞猜活动");
    ;

    private int code;

    private String desc;

    AppBannerSourceTypeEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
