package com.velneza.panicbuttonhd.utils;

import android.os.Handler;
import android.os.Looper;

import com.velneza.panicbuttonhd.activity.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's one link to the console. Connecting and sending run on one network thread, in the
 * order they were asked for; every call into MainActivity and the listener is made on the main
 * thread.
 */
public class ClientController {

    private static ClientController mInstance = null;

    private volatile String host;
    private volatile int port;
    private volatile Connection.ConnectionHandler listener;
    /** Touched on the network thread only. */
    private Connection connection;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService network = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "console-link");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Hands what the connection reads to the main thread: first to MainActivity, then to the
     * listener.
     */
    private final Connection.ConnectionHandler toMainThread = new Connection.ConnectionHandler() {
        @Override
        public void onConnected(final boolean status) {
            onMain(new Runnable() {
                public void run() {
                    if (listener != null) listener.onConnected(status);
                }
            });
        }

        @Override
        public void onSent(final boolean status) {
            onMain(new Runnable() {
                public void run() {
                    if (listener != null) listener.onSent(status);
                }
            });
        }

        @Override
        public void onRead(final char[] data) {
            onMain(new Runnable() {
                public void run() {
                    MainActivity.parseReadedBytes(data);
                    if (listener != null) listener.onRead(data);
                }
            });
        }
    };

    private ClientController(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * The address is taken by the first call, and by later ones while no link is open.
     */
    public static synchronized ClientController getInstance(final String host, final int port) {
        if (mInstance == null) {
            mInstance = new ClientController(host, port);
        } else {
            final ClientController controller = mInstance;
            controller.network.execute(new Runnable() {
                public void run() {
                    if (controller.connection == null) {
                        controller.host = host;
                        controller.port = port;
                    }
                }
            });
        }
        return mInstance;
    }

    public static synchronized ClientController getInstance() {
        if (mInstance == null) {
            mInstance = new ClientController("", 0);
        }
        return mInstance;
    }

    public void setListener(Connection.ConnectionHandler listener) {
        this.listener = listener;
    }

    /**
     * Opens the link unless one is open.
     */
    public void start() {
        network.execute(new Runnable() {
            public void run() {
                if (connection == null || !connection.isConnected()) {
                    open();
                }
            }
        });
    }

    public void stop() {
        network.execute(new Runnable() {
            public void run() {
                close();
            }
        });
    }

    /**
     * Closes the link and opens it again to the given address.
     */
    public void setNewServer(final String newHost, final int newPort) {
        network.execute(new Runnable() {
            public void run() {
                host = newHost;
                port = newPort;
                open();
            }
        });
    }

    /**
     * Sends one packet over the open link; without one nothing is sent.
     */
    public void setNewLocation(final byte[] data) {
        network.execute(new Runnable() {
            public void run() {
                toMainThread.onSent(connection != null && connection.send(data));
            }
        });
    }

    /**
     * Sends the ping, then reports to MainActivity whether the link is up.
     */
    public void isConnected(final byte[] ping) {
        network.execute(new Runnable() {
            public void run() {
                final boolean connected = connection != null && connection.isConnected() && connection.send(ping);
                onMain(new Runnable() {
                    public void run() {
                        MainActivity.updateConnectedStatus(connected);
                    }
                });
            }
        });
    }

    private void open() {
        close();
        Connection candidate = new Connection(toMainThread);
        boolean connected = candidate.connect(host, port);
        connection = connected ? candidate : null;
        toMainThread.onConnected(connected);
    }

    private void close() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    private void onMain(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
