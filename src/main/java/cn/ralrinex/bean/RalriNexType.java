package cn.ralrinex.bean;

/*
**节日约的常量类
 */
public class RalriNexType {
    //选择此主题的是弹出窗口的第一个选中项（约饭）
    public final static String EAT="1";
    //选择此主题的是弹出窗口的第二个选中项（约电影）
    public final static String MOVIE="2";
    //选择此主题的是弹出窗口的第三个选中项（游玩-唱歌）
    public final static String SING="3";
    //选择此主题的是弹出窗口的第四个选中项（约运动）
    public final static String SPORT="4";
    //选择此主题的是弹出窗口的第五个选中项（逛街）
    public final static String STREET="5";
    //选择此主题的是弹出窗口的第六个选中项（旅行）
    public final static String TRAVEL="6";
    //选择此主题的是弹出窗口的第一个选中项（全部）
    public final static String ALL_TYPE="7";

    //选择我请客的类型
    public final static  String MY_PAYMENT="1";
    //选择问答AA的类型
    public final static  String ANSWER_PAYMENT="2";
    //选择AA的类型
    public final static  String AA_PAYMENT="3";
}
