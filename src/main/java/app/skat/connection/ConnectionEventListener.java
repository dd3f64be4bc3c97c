package app.skat.connection;

//* события соединения с сервером: ошибка (в том числе обрыв связи), отключение, восстановление сессии
public interface ConnectionEventListener {
    void onError(Exception e);

    void onDisconnected();

    void onReconnected();
}
