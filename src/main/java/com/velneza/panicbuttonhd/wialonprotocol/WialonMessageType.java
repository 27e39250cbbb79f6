package com.velneza.panicbuttonhd.wialonprotocol;

/**
 * Each request type is paired with the Ans constant that follows it.
 */
public enum WialonMessageType {
    Login,			// Авторизация
    LoginAns,		// Авторизация подтверждена 
    Data,			// Основные данные
    DataAns,		// Основные данные подтверждены
    Ping,			// Проверка связи
    PingAns,		// Проверка связи подтверждена
    ShortData,		// Короткие данные
    ShortDataAns,	// Подтверждение коротких данных
    Message,		// Данные с встроенными сообщениями
    MessageAns,		// Подтверждение данных с встроенными сообщениями
    Unknown   
}
