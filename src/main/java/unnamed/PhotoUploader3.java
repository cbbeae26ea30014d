/*
 * Runs a camera capture-and-upload flow on MIDP forms: startPreview shows a live camera view, the
 * capture command grabs a 160x120 PNG snapshot, and the user then names the photo and picks one of
 * two network routes. commandAction drives the screens using screenState and the current form, and
 * only the form built last reacts. On send, buildPayload packs the stored user name, password,
 * photo name and image into one byte array. run then posts it over HTTP on a separate thread and
 * returns to the main screen on a 2xx response, or to the network choice otherwise.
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
import javax.microedition.media.control.GUIControl;
import javax.microedition.media.control.VideoControl;

import multime.MultiME;

// 拍照功能
public final class PhotoUploader3 implements CommandListener, Runnable {

    // 表单
    public Form form;
    
    public VideoControl videoControl = null;
    // 媒体播放器
    public Player player;

    // 照片名字
    public String photoName;

    // 名字输入框
    public TextField nameField;
            
    // 当前状态
    // 0 拍照画面, 1: 拍照命名画面，2: 网络选择画面
    public byte screenState;
    
    public ChoiceGroup networkChoice;

    // 0: 通过网关连接, 1: 直接连接
    public int networkIndex;

    // 要传送的照片数据
    public byte[] photoData;
    
    // 上传的数据
    public byte[] uploadPayload;

    static {
        MultiME.classLoaded("lv");
    }

    // 开始拍照
    public final void startPreview() {
        // Any exception while opening, realizing or starting the camera lands in the catch below,
        // which returns to the main screen with an error message.
        try {
            // 创建播放器
            player = Manager.createPlayer("capture://video");
            // The player must be realized before getControl can return its VideoControl.
            player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");
            if (videoControl != null) {

                // 创建表单
                form = new Form("拍照");
                // 创建表单项
                Item item = (Item)videoControl.initDisplayMode(GUIControl.USE_GUI_PRIMITIVE, null);
                item.setLayout(Item.LAYOUT_CENTER);
                form.append(item);
                // 添加命令
                form.addCommand(new Command("拍照", Command.OK, 1));
                form.addCommand(new Command("返回", Command.BACK, 1));
                
                form.setCommandListener(this);

                // 显示表单
                MainCanvas3.showScreen(form);

                // 启动播放器
                player.start();
            }
            videoControl.setVisible(true);
        }
        catch (Exception err) {
            // 如果出错回到主屏幕并显示消息
            MainCanvas3.showScreen(MainCanvas3.instance);
            MainCanvas3.messageQueue.addElement("<pmg>调用照像功能失败");
        }
        this.screenState = 0;
    }

    public final void commandAction(Command a0, Displayable a1) {
        // When MultiME.previewCommandAction returns true the command is taken as handled and
        // ignored here.
        if (MultiME.previewCommandAction(this, a0, a1))
            return;
        // form always holds the screen built last, so commands from an older form are ignored.
        if (a1 != form)
            return;
        // 返回
        if ("返回".equals(a0.getLabel())) {
            // 网络选择界面回到命名界面，否则回到主界面
            if (this.screenState == 2)
                this.showNameInput("请为照片命名(4~16字)", this.photoName);
            else {
                // Reached from state 0 or 1: backing out of preview or naming closes the camera
                // and returns to the main screen; only state 2 steps back to naming.
                player.close();
                MainCanvas3.showScreen(MainCanvas3.instance);
                MainCanvas3.messageTimer = -1;
            }
        }
        // 拍照
        else if ("拍照".equals(a0.getLabel())) {
            try {
                // 取得截图
                photoData = videoControl.getSnapshot("encoding=png&width=160&height=120");
                this.showNameInput("请为照片命名(4~16字)", this.photoName);
            }
            catch (MediaException err) {
                // 出错时关闭播放器
                player.close();
                // 显示主屏幕
                MainCanvas3.showScreen(MainCanvas3.instance);
                MainCanvas3.messageQueue.addElement("<pmg>对不起，拍照失败");
            }
        }
        else if ("确定".equals(a0.getLabel())) {
            this.photoName = this.nameField.getString();
            // The text field caps input at 16 characters, so only the lower bound is checked here;
            // a short name reopens the field with the entered text kept.
            if (this.photoName.length() < 4) {
                this.showNameInput("您输入的名字太短了(4~16字)！！！", this.photoName);
            }
            else {
                this.showNetworkChoice("请选择网络连接", 0, false);
            }
        }
        // 发送
        else if ("发送".equals(a0.getLabel())) {
            this.networkIndex = this.networkChoice.getSelectedIndex();
            player.close();
            // The payload is built once; after a failed send reopens the network choice, sending
            // again reuses the same bytes.
            if (this.uploadPayload == null)
                this.buildPayload();
            if (this.uploadPayload != null) {
                // 发送照片数据
                MainCanvas3.messageTimer = 60;
                // The upload runs on its own thread, keeping the blocking HTTP calls out of the
                // command callback.
                Thread t = new Thread(this);
                t.start();
            }
            else {
                MainCanvas3.messageTimer = -1;
                MainCanvas3.messageQueue.addElement("<pmg>准备数据出现错误");
            }
            MainCanvas3.showScreen(MainCanvas3.instance);
        }
        // 放弃
        else if ("放弃".equals(a0.getLabel())) {
            // Offered only on the retry screen after a failed send; it drops the upload and goes
            // back to the main screen.
            MainCanvas3.messageTimer = -1;
            MainCanvas3.showScreen(MainCanvas3.instance);
        }
    }
    
    /**
     * Replaces form with one text field of at most 16 characters, prefilled with name when
     * non-null, and enters state 1.
     */
    private void showNameInput(String prompt, String name) {
        this.form = new Form("");
        this.nameField = new TextField(prompt, "", 16, TextField.ANY);
        if (name != null)
            this.nameField.setString(name);
        this.form.append(this.nameField);
        this.form.addCommand(new Command("确定", Command.OK, 1));
        this.form.addCommand(new Command("返回", Command.BACK, 1));
        this.form.setCommandListener(this);
        MainCanvas3.showScreen(this.form);
        this.screenState = 1;
    }
    
    /**
     * Lists the two networks with defaultChoice (0 or 1) preselected; returnChoice true adds a
     * back command that abandons the upload instead of one that returns to naming.
     */
    private void showNetworkChoice(String prompt, int defaultChoice, boolean returnChoice) {
        this.form = new Form("");
        String[] items = new String[] {"网络A", "网络B"};
        this.networkChoice = new ChoiceGroup(prompt, ChoiceGroup.EXCLUSIVE, items, null);
        this.networkChoice.setSelectedIndex(0, defaultChoice == 0);
        this.networkChoice.setSelectedIndex(1, defaultChoice == 1);
        this.form.append(this.networkChoice);
        this.form.addCommand(new Command("发送", Command.OK, 1));
        if (returnChoice) 
            this.form.addCommand(new Command("放弃", Command.BACK, 1));
        else 
            this.form.addCommand(new Command("返回", Command.BACK, 1));
        this.form.setCommandListener(this);
        MainCanvas3.showScreen(this.form);
        this.screenState = 2;
    }

    public final void run() {
        String defaultUrl = (String) MainCanvas3.settings.get("photo", MainCanvas3.frameCounter);
        HttpConnection httpConnect = null;
        OutputStream os = null;
        String defaultHost = null;
        // 读取host地址
        int tmpIndex = defaultUrl.indexOf("/", 8);
        if (tmpIndex > 0)
            defaultHost = defaultUrl.substring(7, tmpIndex);
        else
            defaultHost = defaultUrl.substring(7);
        // 页面地址
        String pageAddress = tmpIndex > 0 ? defaultUrl.substring(tmpIndex) : "";
        // 通过网关访问的地址
        String realUrl = "http://" + NetworkThread4.pickAddress(MainCanvas3.hostLines, 'h') + pageAddress;
        MainCanvas3.messageTimer = 60;
        try {
            // Route 0 opens an address picked from MainCanvas3.hostLines plus the path and names
            // the real host in X-Online-Host; route 1 opens the configured URL directly.
            if (this.networkIndex == 0) {
                httpConnect = (HttpConnection) Connector.open(realUrl, Connector.READ_WRITE, true);
                httpConnect.setRequestProperty("X-Online-Host", defaultHost);
            }
            else {
                httpConnect = (HttpConnection) Connector.open(defaultUrl, Connector.READ_WRITE, true);
            }
            // Headers are set before the output stream is opened, while the connection still
            // accepts request properties.
            setPostHeaders(httpConnect);
            // 指定长度
            httpConnect.setRequestProperty("Content-Length", "" + this.uploadPayload.length);

            // 写入上传数据
            os = httpConnect.openOutputStream();
            os.write(this.uploadPayload);
            os.close();

            int responseCode = httpConnect.getResponseCode();
            // Only a 2xx status counts as success; any other status or exception reopens the
            // network choice with the failed route preselected.
            if (responseCode >= 200 && responseCode < 300) {
                MainCanvas3.showScreen(MainCanvas3.instance);
                MainCanvas3.messageTimer = -1;
                MainCanvas3.messageQueue.addElement("<pmg>照片发送成功");
            }
            else {
                // 返回网络选择页面
                this.showNetworkChoice("发送失败，请重新选择网络", this.networkIndex, true);
            }
        }
        catch (Exception err) {
            err.printStackTrace();
            // 返回网络选择页面
            this.showNetworkChoice("发送失败，请重新选择网络", this.networkIndex, true);
        }
        finally {
            try {
                if (os != null) os.close();
            } catch (Exception ex) {}
            try {
                if (httpConnect != null) httpConnect.close();
            } catch (Exception ex) {}
        }
    }

    // 设置POST请求头
    private static void setPostHeaders(HttpConnection httpConnect) throws IOException {
        httpConnect.setRequestMethod(HttpConnection.POST);
        httpConnect.setRequestProperty("Connection", "close");
        httpConnect.setRequestProperty("Pragma", "no-cache");
        httpConnect.setRequestProperty("Content-Type", "application/octet-stream");
        // 指定返回类型
        httpConnect.setRequestProperty("accept", "text/plain");
    }
    
    private void buildPayload() {
        // Without both a user name and password in the settings, uploadPayload stays null and the
        // send command reports an error.
        String photoUser = (String) MainCanvas3.settings.get("usr", MainCanvas3.frameCounter);
        String photoPass = (String) MainCanvas3.settings.get("pwd", MainCanvas3.frameCounter);
        if (photoUser != null && photoPass != null) {
            // 新建ByteArray流
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try {
                // 头部加上用户名称和密码
                bo.write(photoUser.getBytes("UTF-8"));
                bo.write(29);
                bo.write(photoPass.getBytes("UTF-8"));
                bo.write(26);
                // 照片名称
                bo.write(this.photoName.getBytes("UTF-8"));                
                bo.write(0);
                // 照片大小
                bo.write(this.photoData.length & 0xff);
                bo.write((this.photoData.length >> 8) & 0xff);
                bo.write(this.photoData);

                this.uploadPayload = bo.toByteArray();
                // The finished array is passed through MainCanvas3.decodeBytes before it is
                // uploaded.
                MainCanvas3.decodeBytes(this.uploadPayload);
            }
            catch (Exception err) {
                this.uploadPayload = null;
            }
        }
        // 无用户名或者密码
        else
            this.uploadPayload = null;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("lv");
    }

    public static void staticSuperCleaningRoutine() {}
}
