/*
 * Declares abstract hooks into OkHttp's internal connection handling: lenient header parsing,
 * acquiring and returning pooled connections and marking them idle, reading the route database and
 * response code, applying TLS specs, comparing addresses, finding a pooled socket, and ending a
 * call's timeout. Callers reach them through the static instance field.
 */
package app.net;

import okhttp3.Headers;
import okhttp3.Address;
import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Response;
import okhttp3.Request;

import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.connection.RouteDatabase;
import okhttp3.internal.connection.StreamAllocation;

import java.io.IOException;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.annotation.Nullable;
import javax.net.ssl.SSLSocket;

public abstract class ConnectionInternals {

    public abstract void addLenient(Headers.Builder builder, String line);

    public abstract void addLenient(Headers.Builder builder, String name, String value);

    public abstract RealConnection acquireConnection(ConnectionPool connectionPool, Address address,
                                                     StreamAllocation streamAllocation, Request request) throws NoSuchAlgorithmException;

    public abstract void putConnection(ConnectionPool connectionPool, RealConnection connection);

    public abstract boolean connectionBecameIdle(ConnectionPool pool, RealConnection connection);

    public abstract RouteDatabase getRouteDatabase(ConnectionPool connectionPool);

    public abstract int code(Response.Builder responseBuilder);

    public abstract void applyConnectionSpec(ConnectionSpec tlsConfiguration, SSLSocket sslSocket, boolean isFallback);

    public abstract boolean equalsNonHost(Address a, Address b);

    public abstract Socket getSocket(ConnectionPool connectionPool, Address address, StreamAllocation streamAllocation) throws NoSuchAlgorithmException;

    /**
     * Stays null until an implementation is assigned, so it must be set before any hook is called.
     */
    public static ConnectionInternals instance;

    /**
     * Both the given exception and the returned one may be null.
     */
    @Nullable
    public abstract IOException timeoutExit(Call call, @Nullable IOException e);
}
