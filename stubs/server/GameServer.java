/*
 * Stand-in game server for the MultiME bundle's game clients. It is NOT the product's server: it was
 * written from what the clients send and parse, to let the games be run and tested on this machine.
 * Plain Java SE 8, no dependencies, listens on 127.0.0.1 only, keeps everything in memory. One server
 * serves every game in the build: game N has a port of its own, the base port + N (G2: 18082), where its
 * Game answers. Wire format: README ("stand-in game server").
 *
 *   java -cp target/classes server.GameServer [base port]      (default base port 18080)
 *   GameServer s = GameServer.start(18080); s.game(2)...; s.stop();   (from a test in the same JVM)
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class GameServer {
    public static final int DEFAULT_PORT = 18080;

    private final Map<Integer, Game> games = new LinkedHashMap<Integer, Game>();
    private final List<HttpServer> ports = new ArrayList<HttpServer>();

    public static void main(String[] args) throws IOException {
        int base = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        GameServer server = start(base);
        for (int n : server.games.keySet()) {
            System.out.println("stand-in game server for G" + n + " on 127.0.0.1:" + (base + n));
        }
    }

    public static GameServer start(int base) throws IOException {
        GameServer server = new GameServer(base);
        for (HttpServer http : server.ports) {
            http.start();
        }
        return server;
    }

    private GameServer(int base) throws IOException {
        games.put(1, new Game1());
        games.put(2, new Game(2));
        games.put(3, new Game(3));
        games.put(4, new Game(4));
        games.put(5, new Game5());
        games.put(6, new Game(6));
        games.put(7, new Game(7));
        games.put(8, new Game(8));
        games.put(9, new Game9());
        games.put(10, new Game(10));
        for (Map.Entry<Integer, Game> e : games.entrySet()) {
            final Game game = e.getValue();
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), base + e.getKey()), 0);
            http.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread t = new Thread(task, "game-server-G" + game.number);
                t.setDaemon(true);
                return t;
            }));
            http.createContext("/", ex -> game.serve(ex, false));
            http.createContext("/photo", ex -> game.serve(ex, true));
            http.createContext("/lines", game::lines);
            ports.add(http);
        }
    }

    /** Game N's part of the server (its accounts, sessions and photos). */
    public Game game(int n) {
        return games.get(n);
    }

    public void stop() {
        for (HttpServer http : ports) {
            http.stop(0);
        }
    }
}
