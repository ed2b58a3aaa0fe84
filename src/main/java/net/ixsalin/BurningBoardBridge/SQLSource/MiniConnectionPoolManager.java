package net.ixsalin.BurningBoardBridge.SQLSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * A small pool of database connections over a ConnectionPoolDataSource. Connections are opened
 * when asked for, not before; closing a handed-out connection gives it back to the pool.
 */
public class MiniConnectionPoolManager {

    // Seconds to wait for a connection to come back when maxConnections are out
    private static final int TIMEOUT = 60;
    // Seconds a reused connection has to answer isValid
    private static final int VALIDATION_TIMEOUT = 5;

    private final ConnectionPoolDataSource dataSource;
    private final int maxConnections;
    private final Deque<PooledConnection> recycledConnections = new ArrayDeque<PooledConnection>();
    private final Set<PooledConnection> activeConnections = new HashSet<PooledConnection>();
    private boolean isDisposed;

    private final ConnectionEventListener poolConnectionEventListener = new ConnectionEventListener() {
        public void connectionClosed(ConnectionEvent event) {
            recycleConnection((PooledConnection) event.getSource());
        }

        public void connectionErrorOccurred(ConnectionEvent event) {
            disposeConnection((PooledConnection) event.getSource());
        }
    };

    /**
     * Thrown when no connection can be had: none came back in time, or the database could not be
     * reached. Unchecked, since callers get connections outside their try blocks.
     */
    public static class TimeoutException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public TimeoutException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public MiniConnectionPoolManager(ConnectionPoolDataSource dataSource, int maxConnections) {
        this.dataSource = dataSource;
        this.maxConnections = maxConnections;
    }

    /**
     * Hands out a connection that answers isValid: a given-back one if there is one, else a new
     * one. Waits up to TIMEOUT seconds while maxConnections are out.
     * @return Connection valid connection, to be closed by the caller
     */
    public synchronized Connection getValidConnection() {
        // The deadline is fixed once, so each wakeup from notifyAll only waits for what is left of
        // the 60 seconds.
        long deadline = System.currentTimeMillis() + TIMEOUT * 1000L;
        // The loop also ends on dispose, so waiting callers get IllegalStateException at once
        // rather than a timeout.
        while (!isDisposed && activeConnections.size() >= maxConnections) {
            long wait = deadline - System.currentTimeMillis();
            // This check must come before wait, since wait(0) would block with no time limit.
            if (wait <= 0) {
                throw new TimeoutException("Timeout while waiting for a free database connection.", null);
            }
            try {
                // Waiting releases the lock, so recycleConnection and disposeConnection can run
                // and notify.
                wait(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new TimeoutException("Interrupted while waiting for a free database connection.", e);
            }
        }
        if (isDisposed) {
            throw new IllegalStateException("Connection pool has been disposed.");
        }
        // Push and pop work on the same end, so the most recently returned connection is tried
        // first. A pool of one always gets its own connection back.
        while (!recycledConnections.isEmpty()) {
            PooledConnection pconn = recycledConnections.pop();
            try {
                Connection con = pconn.getConnection();
                if (con.isValid(VALIDATION_TIMEOUT)) {
                    activeConnections.add(pconn);
                    return con;
                }
            } catch (SQLException e) {
                // broken, dropped below
            }
            // A connection that fails isValid or throws is closed, and the next one is tried. A
            // new one is opened only when none is left.
            closeConnection(pconn);
        }
        try {
            PooledConnection pconn = dataSource.getPooledConnection();
            // The listener must be attached before the connection is handed out, so that closing
            // it comes back here through connectionClosed.
            pconn.addConnectionEventListener(poolConnectionEventListener);
            Connection con = pconn.getConnection();
            activeConnections.add(pconn);
            return con;
        } catch (SQLException e) {
            throw new TimeoutException("Cannot open a database connection: " + e.getMessage(), e);
        }
    }

    /**
     * Closes the connections of the pool; connections still out are closed when they are given
     * back. The pool hands out nothing after this.
     */
    public synchronized void dispose() throws SQLException {
        // Connections still out are closed in recycleConnection once they come back, because this
        // flag is set.
        isDisposed = true;
        notifyAll();
        while (!recycledConnections.isEmpty()) {
            PooledConnection pconn = recycledConnections.pop();
            pconn.removeConnectionEventListener(poolConnectionEventListener);
            pconn.close();
        }
    }

    private synchronized void recycleConnection(PooledConnection pconn) {
        // A connection that is not active, such as one already dropped after an error or closed
        // twice, is ignored.
        if (!activeConnections.remove(pconn)) {
            return;
        }
        if (isDisposed) {
            closeConnection(pconn);
        } else {
            recycledConnections.push(pconn);
        }
        notifyAll();
    }

    /**
     * A connection that reported an error is never reused. It leaves both collections, and its
     * freed slot wakes the waiters.
     */
    private synchronized void disposeConnection(PooledConnection pconn) {
        activeConnections.remove(pconn);
        recycledConnections.remove(pconn);
        closeConnection(pconn);
        notifyAll();
    }

    /**
     * The listener is removed first, so the pool gets no further events from a connection it is
     * closing.
     */
    private void closeConnection(PooledConnection pconn) {
        pconn.removeConnectionEventListener(poolConnectionEventListener);
        try {
            pconn.close();
        } catch (SQLException e) {
            // the connection is dropped either way
        }
    }
}
