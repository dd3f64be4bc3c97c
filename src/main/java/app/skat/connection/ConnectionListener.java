package app.skat.connection;

//* слушатель создания соединения (BaseConnection.getConnections())
public interface ConnectionListener {
    void onConnectionChanged(BaseConnection connection);
}
