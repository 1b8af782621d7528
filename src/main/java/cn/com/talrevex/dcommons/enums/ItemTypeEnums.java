/*
 * Lists item types, each with a lowercase name string, an int code and a Chinese description that
 * is empty for the first nine. Codes 1 to 10 tell the ordinary item types apart. Every activity
 * callback type, plus the fake, virtual and customised phone bill types, shares -100, so only the
 * name string separates them.
 */
package cn.com.talrevex.dcommons.enums;

public enum ItemTypeEnums {
    TypePhonebill("phonebill",1,""),
    TypeQB("qb",2,""),
    TypeCoupon("coupon",4,""),
    TypeAlipayCode("alipaycode",5,""),
    TypeAlipayFast("alipayfast",6,""),
    TypeAlipay("alipay",7,""),
    TypeObject("object",8,""),
    TypeGameCard("gamecard",9,""),
    TypePhoneflow("phoneflow",3,""),

    TypeTurntable("turntable",10,"大转盘"),

    //活动回调方式
    TypeSingleLottery("singleLottery",-100,"单品抽奖"),

    TypeManualLottery("manualLottery",-100,"手动开奖"),

    TypeHdtollLottery("hdtoolLottery",-100,"活动工具"),

    TypeGameLottery("gameLottery",-100,"游戏"),

    TypeQuestionLottery("questionLottery",-100,"答题"),

    TypeQuizzLottery("quizzLottery",-100,"测试题"),

    TypeNgameLottery("ngameLottery",-100,"新游戏"),

    TypeGuessLottery("guessLottery",-100,"竞猜"),

    TypeCreditGameLottery("creditGameLottery",-100,"积分游戏"),


    TypeFake("fake",-100,"伪造类型 兑换项"),

    TypeVirtual("virtual",-100,"虚拟商品（仅限appItemDO使用）"),

    TypePhonebillDingzhi("phonebillDingzhi",-100,"定制的单档位话费类型");

    private String name;

    private String desc;

    private int code;

    ItemTypeEnums(String name, int code, String desc){
        this.name = name;
        this.code = code;
        this.desc = desc;
    }

    /**
     * Returns the lowercase string such as "phonebill", not the constant name that Enum.name()
     * gives.
     */
    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public int getCode() {
        return code;
    }
}
