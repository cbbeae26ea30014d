package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import multime.MultiME;

// G1's network thread: posts the queued commands to the game server and puts each reply into the messages
public final class NetworkThread8 extends Thread
{
  static
  {
    MultiME.classLoaded("q");
  }

  public final void run()
  {
    int failures = 0;
    byte[] batch = null;
    try {
      while (GameCore2.networkThread == this && !GameCore2.finished) {
        if (batch == null) {
          StringBuffer sb = new StringBuffer();
          synchronized (GameCore2.errorQueue) {
            if (GameCore2.networkThread != this) {
              break;
            }
            for (int i = 0; i < GameCore2.errorQueue.size(); i++) {
              sb.append((String)GameCore2.errorQueue.elementAt(i));
              sb.append('\n');
            }
            GameCore2.errorQueue.removeAllElements();
          }
          batch = sb.toString().getBytes("UTF-8");
        }
        if (exchange(batch)) {
          failures = 0;
          batch = null;
          if (GameCore2.errorQueue.size() == 0) {
            Thread.sleep(500L);
          }
        } else {
          failures++;
          if (failures >= 3) {
            if (GameCore2.networkThread == this) {
              GameCore2.toastTimer = -1;
              GameCore2.messageQueue.addElement("<pmg>网络连接失败");
              GameCore2.networkThread = null;
            }
            break;
          }
          GameCore2.loginWait = 200;
          Thread.sleep(1000L);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      if (GameCore2.networkThread == this) {
        GameCore2.networkThread = null;
      }
    }
  }

  private boolean exchange(byte[] body)
  {
    HttpConnection conn = null;
    OutputStream out = null;
    DataInputStream in = null;
    try {
      String server = pickAddress(GameCore2.subNames, 's');
      String proxy = GameCore2.loginStage < 2 ? pickAddress(GameCore2.hintNames, 'h') : null;
      if (proxy != null) {
        conn = (HttpConnection)Connector.open("http://" + proxy + "/", Connector.READ_WRITE, true);
        conn.setRequestProperty("X-Online-Host", server);
      } else {
        conn = (HttpConnection)Connector.open("http://" + server + "/", Connector.READ_WRITE, true);
      }
      conn.setRequestMethod(HttpConnection.POST);
      conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
      conn.setRequestProperty("X-Sid", String.valueOf(GameCore2.idCounter));
      conn.setRequestProperty("Content-Length", String.valueOf(body.length));
      out = conn.openOutputStream();
      out.write(body);
      out.close();
      out = null;
      if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
        return false;
      }
      String sid = conn.getHeaderField("X-Sid");
      in = conn.openDataInputStream();
      Vector replies = new Vector();
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      String mapName = null;
      byte[] mapData = null;
      int b;
      while ((b = in.read()) != -1) {
        if (b == 10) {
          replies.addElement(new String(line.toByteArray(), "UTF-8"));
          line.reset();
        } else if (b == 0 && line.size() == 0) {
          int kind = in.read();
          if (kind == 'P') {
            int hi = in.read();
            int lo = in.read();
            byte[] packet = new byte[(hi << 8) + lo + 2];
            packet[0] = (byte)hi;
            packet[1] = (byte)lo;
            in.readFully(packet, 2, packet.length - 2);
            replies.addElement(packet);
          } else if (kind == 'M') {
            while ((b = in.read()) != 10 && b != -1) {
              line.write(b);
            }
            mapName = new String(line.toByteArray(), "UTF-8");
            line.reset();
            in.readFully(GameCore2.randomBuffer);
            byte[] len = GameCore2.randomBuffer;
            mapData = new byte[((len[0] & 255) << 24) + ((len[1] & 255) << 16) + ((len[2] & 255) << 8) + (len[3] & 255)];
            in.readFully(mapData);
          }
        } else {
          line.write(b);
        }
      }
      if (line.size() > 0) {
        replies.addElement(new String(line.toByteArray(), "UTF-8"));
      }
      if (GameCore2.networkThread != this) {
        return true;
      }
      if (sid != null) {
        GameCore2.idCounter = Long.parseLong(sid);
      }
      if (mapData != null) {
        GameCore2.pendingCacheValue = mapData;
        GameCore2.pendingCacheKey = mapName;
      }
      for (int i = 0; i < replies.size(); i++) {
        GameCore2.messageQueue.addElement(replies.elementAt(i));
      }
      return true;
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    finally {
      try {
        if (out != null) {
          out.close();
        }
        if (in != null) {
          in.close();
        }
        if (conn != null) {
          conn.close();
        }
      }
      catch (Exception ignored) {
      }
    }
  }

  // the first entry of the parsed newproxy section, else the first entry of that kind in the whole setting
  static String pickAddress(String[] entries, char kind)
  {
    if (entries != null && entries.length > 0) {
      return entries[0];
    }
    String list = (String)GameCore2.settings.get("newproxy", GameCore2.frameCounter);
    if (list == null) {
      return null;
    }
    int i = list.indexOf("_" + kind);
    int j = list.indexOf("|" + kind);
    if (i < 0 || j >= 0 && j < i) {
      i = j;
    }
    if (i < 0) {
      return null;
    }
    j = list.indexOf("|", i + 2);
    int k = list.indexOf("#", i + 2);
    if (j < 0 || k >= 0 && k < j) {
      j = k;
    }
    return j < 0 ? list.substring(i + 2) : list.substring(i + 2, j);
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("q");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
