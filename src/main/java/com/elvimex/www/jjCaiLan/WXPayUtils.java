package com.elvimex.www.jjCaiLan;

/** 微信支付工具。MainActivity 只有这个类型的字段，还没有调用它的成员。 */
public class WXPayUtils {
}
