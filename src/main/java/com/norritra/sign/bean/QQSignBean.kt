package com.norritra.sign.bean

class QQSignBean(openid: String, nickname: String, figureurl: String) : ThirdSignBean(openid, nickname, figureurl)
