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

public final class PhotoUploadScreen2 implements CommandListener, Runnable {
    public Form form = null;

    public TextField nameField = null;

    public ChoiceGroup networkChoice;

    public Player player;

    public VideoControl videoControl = null;

    public byte[] snapshot;

    public String photoName;

    public int networkIndex;

    public byte state;

    public byte[] payload;

    static {
        MultiME.classLoaded("ep");
    }

    public final void startCapture() {
        try {
            player = Manager.createPlayer("capture://video");
            player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");

            if (videoControl != null) {
                form = new Form("拍照");
                Item videoItem = (Item) videoControl.initDisplayMode(
                        VideoControl.USE_GUI_PRIMITIVE, null);

                videoItem.setLayout(Item.LAYOUT_CENTER);
                form.append(videoItem);

                form.addCommand(new Command("拍照", Command.OK, 1));
                form.addCommand(new Command("返回", Command.BACK, 1));

                form.setCommandListener(this);
                MainCanvas.setCurrentDisplayable(form);
                player.start();
            }

            videoControl.setVisible(true);
        } catch (Exception e) {
            MainCanvas.setCurrentDisplayable(MainCanvas.instance);
            MainCanvas.outputLines.addElement("<pmg>调用照像功能失败");
        }
        state = 0;
    }

    public final void commandAction(Command command, Displayable disabled) {
        if (MultiME.previewCommandAction(this, command, disabled)) {
            return;
        }
        if (disabled == form) {
            if ("返回".equals(command.getLabel())) {
                if (state == 2) {
                    // 显示输入名称，确定和返回按钮
                    showNameForm("请为照片命名(4~16字)", photoName);
                } else {
                    player.close();
                    MainCanvas.setCurrentDisplayable(MainCanvas.instance);
                    MainCanvas.hintTimer = -1;
                }
            } else if ("拍照".equals(command.getLabel())) {
                try {
                    snapshot = videoControl
                            .getSnapshot("encoding=png&width=160&height=120");

                    // 显示输入名称，确定和返回按钮
                    showNameForm("请为照片命名(4~16字)", photoName);
                } catch (MediaException e) {
                    player.close();
                    MainCanvas.setCurrentDisplayable(MainCanvas.instance);
                    MainCanvas.outputLines.addElement("<pmg>对不起，拍照失败");
                }
            } else if ("确定".equals(command.getLabel())) {
                photoName = nameField.getString();
                if (photoName.length() < 4) {
                    showNameForm("您输入的名字太短了(4~16字)！！！", photoName);
                } else {
                    // 选择网络连接，发送和返回按钮
                    showNetworkForm("请选择网络连接", 0, false);
                }
            } else if ("发送".equals(command.getLabel())) {
                this.networkIndex = networkChoice.getSelectedIndex();

                player.close();
                if (payload == null) {
                    buildPayload();
                }

                if (payload != null) {
                    MainCanvas.hintTimer = 60;
                    (new Thread(this)).start();
                } else {
                    MainCanvas.hintTimer = -1;
                    MainCanvas.outputLines.addElement("<pmg>准备数据出现错误");
                }
                MainCanvas.setCurrentDisplayable(MainCanvas.instance);
            } else if ("放弃".equals(command.getLabel())) {
                MainCanvas.hintTimer = -1;
                MainCanvas.setCurrentDisplayable(MainCanvas.instance);
            }
        }
    }

    private void showNameForm(String title, String name) {
        form = new Form("");
        nameField = new TextField(title, "", 16, TextField.ANY);
        if (name != null) {
            nameField.setString(name);
        }
        form.append(nameField);
        form.addCommand(new Command("确定", Command.OK, 1));
        form.addCommand(new Command("返回", Command.BACK, 1));

        form.setCommandListener(this);
        MainCanvas.setCurrentDisplayable(form);
        state = 1;
    }

    private void showNetworkForm(String title, int network, boolean retry) {
        form = new Form("");
        networkChoice = new ChoiceGroup(title, ChoiceGroup.EXCLUSIVE,
                new String[] { "网络A", "网络B" }, null);
        networkChoice.setSelectedIndex(0, network == 0);
        networkChoice.setSelectedIndex(1, network == 1);
        form.append(networkChoice);
        form.addCommand(new Command("发送", Command.OK, 1));
        if (retry) {
            form.addCommand(new Command("放弃", Command.BACK, 1));
        } else {
            form.addCommand(new Command("返回", Command.BACK, 1));
        }

        form.setCommandListener(this);
        MainCanvas.setCurrentDisplayable(form);
        this.state = 2;
    }

    public final void run() {
        String url = (String) MainCanvas.settings.get("photo", MainCanvas.tick);

        String host;
        int hostEndIndex = url.indexOf("/", 8);
        if (hostEndIndex > 0) {
            host = url.substring(7, hostEndIndex);
        } else {
            host = url.substring(7);
        }
        int actionIndex = url.indexOf("/", 8);
        String proxyUrl = new StringBuffer().append("http://" + NetThread3.pickAddress(MainCanvas.hostList, 'h')).append(
                actionIndex > 0 ? url.substring(actionIndex) : "").toString();

        HttpConnection hc = null;
        OutputStream os = null;

        MainCanvas.hintTimer = 60;
        try {
            if (this.networkIndex == 0) {
                // 通过网关代理发送，真实主机放在 X-Online-Host
                hc = (HttpConnection) Connector.open(proxyUrl, Connector.READ_WRITE,
                        true);
                hc.setRequestProperty("X-Online-Host", host);
            } else {
                hc = (HttpConnection) Connector.open(url, Connector.READ_WRITE,
                        true);
            }

            configureConnection(hc);

            hc.setRequestProperty("Content-Length", "" + payload.length);

            os = hc.openOutputStream();
            os.write(payload);
            os.close();

            int response = hc.getResponseCode();

            if ((response >= 200) && (response < 300)) {
                // 发送成功
                MainCanvas.setCurrentDisplayable(MainCanvas.instance);
                MainCanvas.hintTimer = -1;
                MainCanvas.outputLines.addElement("<pmg>照片发送成功");
            } else {
                // 发送失败
                this.showNetworkForm("发送失败，请重新选择网络", this.networkIndex, true);
            }
        } catch (Exception e) {
            e.printStackTrace();

            // 发送失败
            this.showNetworkForm("发送失败，请重新选择网络", this.networkIndex, true);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
            }
            try {
                if (hc != null) {
                    hc.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private static void configureConnection(final HttpConnection hc)
            throws IOException {
        hc.setRequestMethod(HttpConnection.POST);
        hc.setRequestProperty("Connection", "close");
        hc.setRequestProperty("Pragma", "no-cache");
        hc.setRequestProperty("Content-Type", "application/octet-stream");
        hc.setRequestProperty("accept", "text/plain");
    }

    private void buildPayload() {
        String username = (String) MainCanvas.settings.get("usr", MainCanvas.tick);
        String password = (String) MainCanvas.settings.get("pwd", MainCanvas.tick);

        if ((username == null) || (password == null)) {
            payload = null;
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                // USERNAME GS PASSWORD SUB NAME NUL IMAGE-LENGTH:2 IMAGE
                out.write(username.getBytes("UTF-8"));
                out.write(29);
                out.write(password.getBytes("UTF-8"));
                out.write(26);
                out.write(photoName.getBytes("UTF-8"));
                out.write(0);

                out.write(snapshot.length & 0xFF);
                out.write((snapshot.length >> 8) & 0xFF);

                out.write(snapshot);

                payload = out.toByteArray();
                MainCanvas.xorDecode(payload);
            } catch (Exception e) {
                payload = null;
            }
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ep");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
