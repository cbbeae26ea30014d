/*
 * Drives a photo upload on a MIDP device. startCamera shows a live camera view, and commandAction
 * then takes a PNG snapshot, asks for a name of 4 to 16 characters and asks which of two networks
 * to use, with each step replacing form and setting state. On send, buildPayload packs the
 * credentials, name and image into one byte array, and run, started on its own thread, POSTs it
 * over HTTP. The fields form, player, snapshot, photoName, networkIndex and payload carry data
 * between these steps. A failed upload shows the network choice again so the same payload can be
 * resent.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import multime.MultiME;

public final class PhotoUploadScreen3 implements CommandListener, Runnable {

   public Form form;
   public TextField nameField;
   public ChoiceGroup networkChoice;
   public Player player;
   public VideoControl videoControl;
   /**
    * PNG bytes from the camera snapshot, requested at 160 by 120.
    */
   public byte[] snapshot;
   public String photoName;
   public int networkIndex;
   /**
    * Current step: 0 camera view, 1 name input, 2 network choice; only the back command reads it,
    * to go from the network choice back to name input.
    */
   public byte state;
   /**
    * Built only while null, so a later send, including a retry after a failed upload, reuses the
    * same bytes; stays null when credentials are missing or packing failed.
    */
   public byte[] payload;

   static {
      MultiME.classLoaded("pl");
   }


   public PhotoUploadScreen3() {
      this.videoControl = null;
   }

   /**
    * Opens the device camera and shows its video in a form with OK and BACK commands; any
    * exception on the way, including from setVisible, returns to MainCanvas4.instance with an
    * error message.
    */
   public final void startCamera() {
      try {
         this.player = Manager.createPlayer("capture://video");
         this.player.realize();
         this.videoControl = (VideoControl)this.player.getControl("VideoControl");
         if(this.videoControl != null) {
            this.form = new Form("拍照");
            Item item;
            (item = (Item)this.videoControl.initDisplayMode(0, null)).setLayout(3);
            this.form.append(item);
            this.form.addCommand(new Command("拍照", 4, 1));
            this.form.addCommand(new Command("返回", 2, 1));
            this.form.setCommandListener(this);
            MainCanvas4.showScreen(this.form);
            this.player.start();
         }

         this.videoControl.setVisible(true);
      } catch (Exception e) {
         MainCanvas4.showScreen(MainCanvas4.instance);
         MainCanvas4.messageQueue.addElement("<pmg>" + "调用照像功能失败");
      }

      // state is reset to 0 even when opening the camera failed.
      this.state = 0;
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(MultiME.previewCommandAction(this, command, displayable)) {
         return;
      }

      if(displayable == this.form) {
         if("返回".equals(command.getLabel())) {
            // Back from the network choice returns to name input with the typed name kept; from
            // the camera view or name input it closes the player and leaves.
            if(this.state == 2) {
               this.showNameInput("请为照片命名(4~16字)", this.photoName);
               return;
            }

            this.player.close();
            MainCanvas4.showScreen(MainCanvas4.instance);
            MainCanvas4.messageTimer = -1;
         } else if("拍照".equals(command.getLabel())) {
            try {
               // The player stays open after the snapshot so that a later back or send can close
               // it.
               this.snapshot = this.videoControl.getSnapshot("encoding=png&width=160&height=120");
               this.showNameInput("请为照片命名(4~16字)", this.photoName);
            } catch (MediaException e) {
               this.player.close();
               MainCanvas4.showScreen(MainCanvas4.instance);
               MainCanvas4.messageQueue.addElement("<pmg>" + "对不起，拍照失败");
            }
         } else if("确定".equals(command.getLabel())) {
            this.photoName = this.nameField.getString();
            // Only the minimum is checked here, because the TextField's maximum size of 16 caps
            // the length: "abc" prompts again while "abcd" moves on.
            if(this.photoName.length() < 4) {
               this.showNameInput("您输入的名字太短了(4~16字)！！！", this.photoName);
            } else {
               this.showNetworkChoice("请选择网络连接", 0, false);
            }
         } else if("发送".equals(command.getLabel())) {
            this.networkIndex = this.networkChoice.getSelectedIndex();
            // The camera is released before the upload; a payload kept from an earlier attempt is
            // sent unchanged.
            this.player.close();
            if(this.payload == null) {
               this.buildPayload();
            }

            if(this.payload != null) {
               // Timer 60 covers the running upload; the main canvas is shown right after, so the
               // upload proceeds in the background.
               MainCanvas4.messageTimer = 60;
               (new Thread(this)).start();
            } else {
               MainCanvas4.messageTimer = -1;
               MainCanvas4.messageQueue.addElement("<pmg>" + "准备数据出现错误");
            }

            MainCanvas4.showScreen(MainCanvas4.instance);
         } else if("放弃".equals(command.getLabel())) {
            MainCanvas4.messageTimer = -1;
            MainCanvas4.showScreen(MainCanvas4.instance);
         }
      }

   }

   private void showNameInput(String prompt, String initialText) {
      this.form = new Form("");
      // Constraint 0 is ANY, and maximum size 16 bounds the name.
      this.nameField = new TextField(prompt, "", 16, 0);
      if(initialText != null) {
         this.nameField.setString(initialText);
      }

      this.form.append(this.nameField);
      this.form.addCommand(new Command("确定", 4, 1));
      this.form.addCommand(new Command("返回", 2, 1));
      this.form.setCommandListener(this);
      MainCanvas4.showScreen(this.form);
      this.state = 1;
   }

   private void showNetworkChoice(String prompt, int selected, boolean retry) {
      this.form = new Form("");
      String[] networks = new String[]{"网络A", "网络B"};
      // Type 1 is EXCLUSIVE; the two setSelectedIndex calls select the entry matching selected, so
      // a retry keeps the previously used network.
      this.networkChoice = new ChoiceGroup(prompt, 1, networks, null);
      this.networkChoice.setSelectedIndex(0, selected == 0);
      this.networkChoice.setSelectedIndex(1, selected == 1);
      this.form.append(this.networkChoice);
      this.form.addCommand(new Command("发送", 4, 1));
      // A retry screen offers "放弃" instead of back, because with state 2 back would reopen name
      // input.
      if(retry) {
         this.form.addCommand(new Command("放弃", 2, 1));
      } else {
         this.form.addCommand(new Command("返回", 2, 1));
      }

      this.form.setCommandListener(this);
      MainCanvas4.showScreen(this.form);
      this.state = 2;
   }

   public final void run() {
      String url = (String)MainCanvas4.settings.get("photo", MainCanvas4.frameCounter);
      Object reply = null;
      int slashIndex;
      String host;
      if((slashIndex = url.indexOf("/", 8)) > 0) {
         host = url.substring(7, slashIndex);
      } else {
         host = url.substring(7);
      }

      // The first network goes through the gateway, naming the real host in X-Online-Host.
      String proxyUrl = "http://" + NetworkThread6.pickAddress(MainCanvas4.hintLines, 'h') + (slashIndex > 0 ? url.substring(slashIndex) : "");
      HttpConnection connection = null;
      OutputStream stream = null;
      MainCanvas4.messageTimer = 60;

      try {
         if(this.networkIndex == 0) {
            // Mode 3 is READ_WRITE, and true asks for timeout exceptions.
            connection = (HttpConnection)Connector.open(proxyUrl, 3, true);
            connection.setRequestProperty("X-Online-Host", host);
         } else {
            connection = (HttpConnection)Connector.open(url, 3, true);
         }

         configureRequest(connection);
         connection.setRequestProperty("Content-Length", "" + this.payload.length);
         (stream = connection.openOutputStream()).write(this.payload);
         stream.close();
         int responseCode;
         // Any 2xx status counts as success; other statuses and any exception show the network
         // choice again from this worker thread, with the previous network preselected.
         if((responseCode = connection.getResponseCode()) >= 200 && responseCode < 300) {
            MainCanvas4.showScreen(MainCanvas4.instance);
            MainCanvas4.messageTimer = -1;
            MainCanvas4.messageQueue.addElement("<pmg>" + "照片发送成功");
         } else {
            this.showNetworkChoice("发送失败，请重新选择网络", this.networkIndex, true);
         }
      } catch (Exception e) {
         e.printStackTrace();
         this.showNetworkChoice("发送失败，请重新选择网络", this.networkIndex, true);
      } finally {
         // The stream was already closed on the success path, so close errors here are ignored and
         // the connection still gets closed.
         try {
            if(stream != null) {
               stream.close();
            }
         } catch (Exception e) {
            ;
         }

         try {
            if(connection != null) {
               connection.close();
            }
         } catch (Exception e) {
            ;
         }

      }

   }

   /**
    * Sets up a POST of raw bytes that closes the connection after the reply; run calls it before
    * writing the body.
    */
   private static void configureRequest(HttpConnection connection) throws IOException {
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Connection", "close");
      connection.setRequestProperty("Pragma", "no-cache");
      connection.setRequestProperty("Content-Type", "application/octet-stream");
      connection.setRequestProperty("accept", "text/plain");
   }

   private void buildPayload() {
      String user = (String)MainCanvas4.settings.get("usr", MainCanvas4.frameCounter);
      String password = (String)MainCanvas4.settings.get("pwd", MainCanvas4.frameCounter);
      if(user != null && password != null) {
         ByteArrayOutputStream out = new ByteArrayOutputStream();

         try {
            out.write(user.getBytes("UTF-8"));
            // User and password are split by byte 29, password and name by byte 26, and byte 0
            // ends the name.
            out.write(29);
            out.write(password.getBytes("UTF-8"));
            out.write(26);
            out.write(this.photoName.getBytes("UTF-8"));
            out.write(0);
            // The snapshot length follows as two bytes, low byte first, so 600 is written as 88
            // then 2; only the low 16 bits are kept.
            out.write(this.snapshot.length & 255);
            out.write(this.snapshot.length >> 8 & 255);
            out.write(this.snapshot);
            this.payload = out.toByteArray();
            // The whole buffer, length bytes included, goes in place through MainCanvas4.xorDecode
            // before it is sent.
            MainCanvas4.xorDecode(this.payload);
         } catch (Exception e) {
            // Any encoding or write error leaves payload null, which the send command reports as a
            // data preparation error.
            this.payload = null;
         }

      } else {
         this.payload = null;
      }
   }

   /**
    * Makes the same MultiME.classLoaded call as the static initializer.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("pl");
   }

   public static void staticSuperCleaningRoutine() {}
}
