package com.belnetia.xingguangshu.wxapi

/** 微信支付回调入口：WeChat answers a payment here. */
class WXPayEntryActivity : WXEntryActivity()
