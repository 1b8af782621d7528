/*
 * Maps each flow-replay failure reason to a numeric code and a Chinese message prefixed with
 * "执行失败", read through code() and desc(). Codes are grouped by the kind of call that diverged: 1
 * to 10 are general, then redis in the 100s, feign in the 200s, RemoteService at 300, guava cache
 * in the 400s, caffeine in the 500s, random in the 600s, custom spans in the 700s, callback spans
 * at 800, rocketmq producer at 1001–1007, httpClient at 1011–1014 and mybatis at 1021–1026.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay;

public enum FlowReplayErrorMsgTypeEnum {

    /**
     * errorMsgType
     */
    EM_001(1, "执行失败: 由于接口内部调用内容有变动，无法回归"),
    EM_002(2, "执行失败: 由于接口内部增加了新的RPC调用，无法回归"),
    EM_010(10, "执行失败: 调用接口报错：Connection timed out，可能是引流回归平台设计缺陷，请联系中台确认"),

    /**
     * Within each call block the last digits follow one pattern, so 105 and 1004 both mean "return
     * type differs", but the pattern is not applied evenly across blocks.
     */
    EM_100(100, "执行失败: redis调用参数类型不一致"),
    EM_102(102, "执行失败: redis调用方法名称不一致"),
    EM_103(103, "执行失败: redis调用方法参数值反序列化失败"),
    EM_104(104, "执行失败: redis调用方法返回值反序列化失败"),
    EM_105(105, "执行失败: redis调用方法返回值类型不一致"),
    EM_106(106, "执行失败: redis调用方法所在类不一致"),

    EM_201(201, "执行失败: feign调用方法名称不一致"),
    EM_202(202, "执行失败: feign调用方法参数类型不一致"),
    EM_204(204, "执行失败: feign调用方法返回值类型不一致"),
    EM_205(205, "执行失败: feign调用方法所在类不一致"),
    EM_206(206, "执行失败: feign调用方法参数值反序列化失败"),
    EM_207(207, "执行失败: feign调用方法返回值反序列化失败"),

    EM_300(300, "执行失败: RemoteService调用方法参数类型不存在"),


    EM_400(400, "执行失败: guava cache调用参数类型不一致"),
    EM_402(402, "执行失败: guava cache调用方法名称不一致"),
    EM_403(403, "执行失败: guava cache调用方法参数值反序列化失败"),
    EM_404(404, "执行失败: guava cache调用方法返回值反序列化失败"),

    EM_500(500, "执行失败: caffeine cache调用参数类型不一致"),
    EM_502(502, "执行失败: caffeine cache调用方法名称不一致"),
    EM_503(503, "执行失败: caffeine cache调用方法参数值反序列化失败"),
    EM_504(504, "执行失败: caffeine cache调用方法返回值反序列化失败"),

    EM_600(600, "执行失败: random调用参数类型不一致"),
    EM_602(602, "执行失败: random调用方法名称不一致"),
    EM_603(603, "执行失败: random调用方法参数值反序列化失败"),
    EM_604(604, "执行失败: random调用方法返回值反序列化失败"),

    EM_701(701, "执行失败: 自定义span调用方法名称不一致"),
    EM_702(702, "执行失败: 自定义span调用方法参数类型不一致"),
    EM_704(704, "执行失败: 自定义span调用方法返回值类型不一致"),
    EM_705(705, "执行失败: 自定义span调用方法所在类不一致"),
    EM_706(706, "执行失败: 自定义span调用方法参数值反序列化失败"),
    EM_707(707, "执行失败: 自定义span调用方法返回值反序列化失败"),

    EM_800(800, "执行失败: 自定义callback span调用key不一致"),


    EM_1001(1001, "执行失败: rocketmqProducer调用方法名称不一致"),
    EM_1002(1002, "执行失败: rocketmqProducer调用方法参数类型不一致"),
    EM_1004(1004, "执行失败: rocketmqProducer调用方法返回值类型不一致"),
    EM_1005(1005, "执行失败: rocketmqProducer调用方法所在类不一致"),
    EM_1006(1006, "执行失败: rocketmqProducer调用方法参数值反序列化失败"),
    EM_1007(1007, "执行失败: rocketmqProducer调用方法返回值反序列化失败"),


    EM_1011(1011, "执行失败: httpClient method不一致"),
    EM_1012(1012, "执行失败: httpClient url不一致"),
    EM_1013(1013, "执行失败: httpClient parameters不一致"),
    EM_1014(1014, "执行失败: httpClient requestBody不一致"),

    EM_1021(1021, "执行失败: mybatis mappedStatementId不一致"),
    EM_1022(1022, "执行失败: mybatis 调用方法参数类型不一致"),
    EM_1025(1025, "执行失败: mybatis 参数值反序列化失败"),
    EM_1026(1026, "执行失败: mybatis 返回值序列化失败"),
    ;

    /**
     * The codes shown are all distinct, but nothing in the enum checks this, so a new constant has
     * to pick an unused number by hand.
     */
    private int code;

    private String desc;

    FlowReplayErrorMsgTypeEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Codes have gaps (100, 102, 103…), so code() cannot be derived from ordinal().
     */
    public int code() {
        return this.code;
    }

    public String desc() {
        return this.desc;
    }
}
