package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import multime.MultiME;

// 网络线程: posts the queued commands to the game server and puts each reply into the messages
public final class NetworkThread4 extends Thread
{
  static
  {
    MultiME.classLoaded("kl");
  }

  public final void run()
  {
    int failures = 0;
    byte[] batch = null;
    try {
      while (MainCanvas3.networkThread == this && !MainCanvas3.stopRequested) {
        if (batch == null) {
          StringBuffer sb = new StringBuffer();
          synchronized (MainCanvas3.logLines) {
            if (MainCanvas3.networkThread != this) {
              break;
            }
            for (int i = 0; i < MainCanvas3.logLines.size(); i++) {
              sb.append((String)MainCanvas3.logLines.elementAt(i));
              sb.append('\n');
            }
            MainCanvas3.logLines.removeAllElements();
          }
          batch = sb.toString().getBytes("UTF-8");
        }
        if (exchange(batch)) {
          failures = 0;
          batch = null;
          if (MainCanvas3.logLines.size() == 0) {
            Thread.sleep(500L);
          }
        } else {
          failures++;
          if (failures >= 3) {
            if (MainCanvas3.networkThread == this) {
              MainCanvas3.messageTimer = -1;
              MainCanvas3.messageQueue.addElement("<pmg>网络连接失败");
              MainCanvas3.networkThread = null;
            }
            break;
          }
          MainCanvas3.loginProgress = 200;
          Thread.sleep(1000L);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      if (MainCanvas3.networkThread == this) {
        MainCanvas3.networkThread = null;
      }
    }
  }

  private boolean exchange(byte[] body)
  {
    HttpConnection conn = null;
    OutputStream out = null;
    DataInputStream in = null;
    try {
      String server = pickAddress(MainCanvas3.statusLines, 's');
      String proxy = MainCanvas3.settingLevel < 2 ? pickAddress(MainCanvas3.hostLines, 'h') : null;
      if (proxy != null) {
        conn = (HttpConnection)Connector.open("http://" + proxy + "/", Connector.READ_WRITE, true);
        conn.setRequestProperty("X-Online-Host", server);
      } else {
        conn = (HttpConnection)Connector.open("http://" + server + "/", Connector.READ_WRITE, true);
      }
      conn.setRequestMethod(HttpConnection.POST);
      conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
      conn.setRequestProperty("X-Sid", String.valueOf(MainCanvas3.nextId));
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
            in.readFully(MainCanvas3.scratchBytes);
            byte[] len = MainCanvas3.scratchBytes;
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
      if (MainCanvas3.networkThread != this) {
        return true;
      }
      if (sid != null) {
        MainCanvas3.nextId = Long.parseLong(sid);
      }
      if (mapData != null) {
        MainCanvas3.pendingCacheData = mapData;
        MainCanvas3.pendingCacheKey = mapName;
      }
      for (int i = 0; i < replies.size(); i++) {
        MainCanvas3.messageQueue.addElement(replies.elementAt(i));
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
    String list = (String)MainCanvas3.settings.get("newproxy", MainCanvas3.frameCounter);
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
    MultiME.classLoaded("kl");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
