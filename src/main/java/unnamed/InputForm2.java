/*
 * Builds a MIDP input screen from a compact descriptor string, reads back what the user typed and
 * sends it as a message through MainCanvas4. buildForm parses the header options and the field
 * labels, then shows either a Form of TextFields or a single TextBox. It attaches commands whose
 * handler, commandAction, filters the text and sends it. The class is also a Canvas that draws a
 * 3x3, two-page grid of named icons; picking one by number key or tap appends its name in braces
 * to the first field and returns to the input screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.MultiME;
import multime.misc.PublicKeys;

public final class InputForm2 extends Canvas implements CommandListener, PublicKeys {

    /* 快速补全的前缀字串 */
    public String prefix = "";

    /* 物品发给服务器的标志值 */
    public static String goodsValue,goodsMarker,goodsCode;

    /* 当前显示的辅助对话框 */
    public Displayable currentScreen;

    /* 对话框中的文本字段 */
    public TextField[] fields;

    /* 马上具备插入命令功能 */
    public boolean insertMode;

    /* 插入表情 */
    public boolean emojiMode;

    /* 当前显示的图标页引 */
    public int page;

    /* 用TextBox代替表单 */
    public boolean useTextBox;

    /* 构造表单的原始描述串 */
    public String source;

    /* 单一纯数字输入 */
    public boolean numericOnly = false;

    static {
	MultiME.classLoaded("nu");
    }

    public InputForm2 () {
	// Clears any pointer target held by MainCanvas4 when the input screen is created.
	MainCanvas4.pointerCurrent = null;
    }

    /* 按描述串构造输入表单或文本框并显示 */
    public final void buildForm (String text) {
	source = text;

        String field = null;
        int cfs = 0;
        int cfe;
        String temp, footer = null;
        char fc;

        cfe = text.indexOf('>');

	// The character at index 6 gives the field count only for '1' to '8', because both tests are
	// strict; options then start at index 7. Otherwise one field is made and options start at
	// index 6. Example: '3' there gives three fields.
	if ((fc = text.charAt(6)) > 0x30 && fc < 0x39) {
	    cfs = 7;
	    fc -= 0x30;
	} else {
	    fc = 1;
	    cfs = 6;
	}

	/* 初始化本次表单的字段 */
        fields = new TextField[fc];
        // Each field starts with a 500-character limit, which a size option may lower.
        for (int i=0; i<fields.length; i++)
            fields[i] = new TextField ("", "", 500, TextField.ANY);

	temp = "";
	numericOnly = false;
	boolean phoneNumber = false;
	int maxsize = 32;
        // Walks the parenthesised options between the header and '>', jumping past each ')'.
        // Example: '(x:say )(t:Name)(20-1)' sets prefix to 'say ', the title to 'Name', and limits
        // field 1 to 20 characters.
        while (cfs >= 0 && cfs < cfe) {
            if (text.startsWith("(x:", cfs)) {
                prefix = text.substring (cfs+3, text.indexOf(')', cfs));
            } else if (text.startsWith("(t:", cfs)) {
                temp = text.substring (cfs+3, text.indexOf(')', cfs));
            } else if (text.startsWith("(@)", cfs)) {
		insertMode = true;
            } else if (text.startsWith("(%)", cfs)) {
		emojiMode = true;
            } else if (text.startsWith("(num", cfs)) {
		// readFieldIndex picks the field from a trailing '-n', so '(num-2)' constrains field 2 and
		// '(num)' constrains field 0; an n at or past the field count throws
		// ArrayIndexOutOfBoundsException.
		fields[readFieldIndex(text, cfs)].setConstraints(TextField.NUMERIC);
		numericOnly = true;
            } else if (text.startsWith("(phone", cfs)) {
		fields[readFieldIndex(text, cfs)].setConstraints(TextField.PHONENUMBER);
		phoneNumber = true;
            } else if (text.startsWith("(box)", cfs)) {
		useTextBox = true;
	    } else if (text.startsWith("(", cfs)) {
		// A bare size option: the digits up to '-' or ')' give maxsize, which also becomes the
		// TextBox size; the last such option wins.
		int temp3 = text.indexOf('-', cfs);
		if (temp3<0 || temp3>text.indexOf(')', cfs))
		    temp3 = text.indexOf(')', cfs);
		maxsize = Integer.parseInt(text.substring (cfs+1, temp3));
		fields[readFieldIndex(text, cfs)].setMaxSize(maxsize);
            }
            cfs = text.indexOf (')', cfs)+1;
        }

	if (!useTextBox) {
	    // 带入编辑框的初始值
	    if ((cfs=text.indexOf(0x1f, cfe))>0) {
		footer = text.substring (cfs+1);
		text = text.substring (0, cfs);
	    }

	    // Tokens after '>' are split on 0x1e, one per field in order; a 0x1d inside a token
	    // separates the label from the initial value. Extra tokens are ignored once every field
	    // has a label.
	    TextUtil3.setSource (text, cfe+1, "\u001e");
	    int tempIndex = 0;
	    int num2=0;
	    while ((field = TextUtil3.nextToken()) != null) {
		if ((cfs=field.indexOf(0x1d))>0) {
		    fields[tempIndex].setLabel (field.substring(0, cfs));

		    num2 = fields[tempIndex].getConstraints();

		    // setString rejects text that the current constraints forbid, so ANY is used while the
		    // value is set; restoring the constraints may then clear a value that does not fit
		    // them.
		    fields[tempIndex].setConstraints (TextField.ANY);
		    fields[tempIndex].setString(field.substring(cfs+1));
		    fields[tempIndex].setConstraints (num2);
		} else {
		    fields[tempIndex].setLabel (field);
		}
		tempIndex++;
		if (tempIndex==fields.length)
		    break;
	    }

	    //建立表单
            Form form = new Form (temp);
            for (int i=0; i<fields.length; i++)
                form.append (fields[i]);
	    if (footer!=null)
		form.append(footer);

            currentScreen = form;
	} else {

	    // 初始化一个新的TextBox对象
	    TextBox field2 = new TextBox (temp, "", maxsize, TextField.ANY);
	    // Phone constraints take precedence over numeric ones when both options appear.
	    if (phoneNumber)
		field2.setConstraints (TextField.PHONENUMBER);
	    else if (numericOnly)
		field2.setConstraints (TextField.NUMERIC);

	    // 带入编辑框的初始值
	    temp = text.substring(cfe+1);
	    if ((cfs=temp.indexOf(0x1d))>0) {
		field2.setTitle (temp.substring(0, cfs));
		field2.setString(temp.substring(cfs+1));
	    } else {
		field2.setTitle (temp);
	    }

	    currentScreen = field2;
	}

	// The OK command has priority 1. The BACK-type command gets a different label when insert or
	// emoji mode is on, and commandAction tells the commands apart by label only.
	currentScreen.addCommand (new Command("\u786e\u5b9a", Command.OK, 1));
	if (insertMode || emojiMode)
	    currentScreen.addCommand (new Command("\u63d2\u5165", Command.BACK, 2));
	else
	    currentScreen.addCommand (new Command("\u8fd4\u56de", Command.BACK, 2));
	currentScreen.setCommandListener (this);

        MainCanvas4.showScreen (currentScreen);
    }

    /* 读取"-n)"形式的字段序号，没有时为0 */
    private static int readFieldIndex (String text, int index) {
	// Looks at the character before the next ')': a digit preceded by '-' is returned as the
	// index, so '(phone-3)' gives 3 and '(phone)' gives 0. Only one digit is read.
	int end = text.indexOf(')', index) - 1;
	char ch = 0;

	if ((ch=text.charAt(end))>=0x30 && ch<=0x39 && text.charAt(end-1)=='-')
	    return text.charAt(end)-0x30;

	return 0;
    }

    public final void commandAction (Command command, Displayable displayable) {
	// MultiME may consume the command first; commands from any screen other than the one last
	// built are ignored.
	if (MultiME.previewCommandAction (this, command, displayable))
	    return;

        if (displayable != currentScreen)
            return;

	String temp;
	// Each field is filtered separately and the results are joined with 0x1e, the same separator
	// buildForm splits on.
	if (useTextBox) {
	    TextBox tempBox = (TextBox)currentScreen;
	    temp = filterText(tempBox.getString());
	} else {
	    temp = filterText(fields[0].getString());
	    for (int i=1; i<fields.length; i++)
		temp += "\u001e" + filterText(fields[i].getString());
	}

        if ("\u786e\u5b9a".equals (command.getLabel())) {
            MainCanvas4.showScreen (MainCanvas4.instance);
	    String command2;
	    // Empty input is dropped without sending when the prefix starts with chatfb; otherwise
	    // empty input still goes out as the bare prefix.
	    if ("".equals(temp)) {
		if (prefix.startsWith("chatfb"))
		    return;
	    } else if (numericOnly && temp.length()>0 && (temp.charAt(0)<'0' || temp.charAt(0)>'9')) {
		buildForm(source);
		return;
	    }

	    command2 = prefix + temp;
	    // When both the prefix and the input are empty, '?' is sent instead of an empty message.
	    if ("".equals(command2)) {
		MainCanvas4.sendMessage("?");	// 空内容以?发送
		return;
	    }

	    // Example: with goodsCode 12 and goodsValue 3, a command containing the marker gets
	    // '{goods}12|3' appended.
	    if (goodsMarker != null && command2.indexOf(goodsMarker)!=-1) {
		command2 += "{goods}" + goodsCode + "|" + goodsValue;
		goodsMarker = goodsCode = goodsValue = null;
	    }

	    MainCanvas4.gameState = null;
            MainCanvas4.sendMessage (command2);
	} else if ("\u63d2\u5165".equals(command.getLabel())) {
            MainCanvas4.showScreen (MainCanvas4.instance);
	    // The insert command sends nothing; it queues a menu message on MainCanvas4.messageQueue.
	    // In insert mode the entries switch to hasgoods when the typed text already contains
	    // goodsMarker.
	    if (emojiMode) {
		if (goodsMarker!=null && temp.indexOf(goodsMarker)!=-1)
		    MainCanvas4.messageQueue.addElement("<menu>\u9009\u62e9\u6307\u4ee4\u96c6:|[chatgoods \u8868\u60c5]\u8868\u60c5");
		else
		    MainCanvas4.messageQueue.addElement("<menu>\u9009\u62e9\u6307\u4ee4\u96c6:|[chatgoods \u8868\u60c5]\u8868\u60c5");
	    } else if (insertMode) {
		if (goodsMarker!=null && temp.indexOf(goodsMarker)!=-1)
		    MainCanvas4.messageQueue.addElement("<menu>\u9009\u62e9\u6307\u4ee4\u96c6:|[chatgoods hasgoods]\u7269\u54c1|[chatgoods hasgoods]\u5ba0\u7269|[chatgoods hasgoods]\u5750\u9a91|[chatgoods \u8868\u60c5]\u8868\u60c5");
		else
		    MainCanvas4.messageQueue.addElement("<menu>\u9009\u62e9\u6307\u4ee4\u96c6:|[chatgoods \u7269\u54c1]\u7269\u54c1|[chatgoods \u5ba0\u7269]\u5ba0\u7269|[chatgoods \u5750\u9a91]\u5750\u9a91|[chatgoods \u8868\u60c5]\u8868\u60c5");
	    }
	} else if ("\u8fd4\u56de".equals (command.getLabel())) {
            MainCanvas4.showScreen (MainCanvas4.instance);
	    MainCanvas4.gameState = null;
            // Back sends the prefix, a 0x1d separator and back, instead of the typed text.
            MainCanvas4.sendMessage (prefix + "\u001d" + "back");
	}
    }

    /* 去掉控制字符，无效的花括号命令替换为{:-D} */
    private static String filterText (String temp) {
	StringBuffer temp2 = new StringBuffer(temp);
	Vector braces = new Vector(); // 存储括号的起始位置
	// Single pass: characters below 32 are deleted in place and i steps back; each '{' index is
	// pushed on a stack, and each '}' pops the nearest one.
	for (int i=0; i<temp2.length(); i++) {
	    if (temp2.charAt(i)=='\n' || temp2.charAt(i)=='\r' || temp2.charAt(i)<32) {
		temp2.deleteCharAt (i);
		i--;
	    } else if (temp2.charAt(i)=='{') {
		braces.addElement (new Integer (i));
	    } else if (temp2.charAt(i)=='}') {
		// A '}' with no open '{' is deleted.
		if (braces.size()==0) {
		    temp2.deleteCharAt(i);
		    i--;
		    continue;
		}

		// 判断花括号内的文本是不是有效的命令选项
		int num2 = ((Integer)braces.lastElement()).intValue();
		braces.removeElementAt (braces.size()-1);
		// Pairs are handled innermost first. If the text between a pair matches no entry of
		// MainCanvas4.menuNames, the whole pair is replaced by {:-D} and i moves to that
		// replacement's closing brace. Example: 'a{zz}b' becomes 'a{:-D}b' when zz is not a menu
		// name.
		String tempLabel = temp2.toString().substring (num2+1, i);
		boolean tempFlag = false;
		for (int j=0; j<MainCanvas4.menuNames.length; j++)
		    if (tempLabel.equals(MainCanvas4.menuNames[j])) {
			tempFlag = true;
			break;
		    }
		if (!tempFlag) { // 不是有效的命令选项
		    temp2.delete (num2, i+1);
		    i = num2;
		    temp2.insert (i, "{:-D}");
		    i += 4;
		}
	    }
	}

	// 去掉可能有的无效括号
	while (braces.size()>0) {
	    // Leftover '{' positions are removed last to first, so the earlier indexes stay valid.
	    temp2.deleteCharAt(((Integer)braces.lastElement()).intValue());
	    braces.removeElementAt(braces.size()-1);
	}

	return temp2.toString();
    }

    public final void paint (Graphics g) {
        int screenWidth, screenHeight, iconWidth, iconHeight, itemHeight,
	    startx, starty;

	String label = "按数字键选择";

        m: {
            screenWidth = getWidth ();
            screenHeight = getHeight ();

	    g.setFont (MainCanvas4.font);

	    // The popup is at least 100 pixels wide, or wider if the title needs it; that width is
	    // used only on screens 208 pixels or wider.
	    iconWidth = MainCanvas4.font.stringWidth(label);
	    if (iconWidth<100)
		iconWidth=100;

	    g.setClip (0, 0, screenWidth, screenHeight);
	    g.setColor (16777215);
	    g.fillRect (0, 0, screenWidth, screenHeight);

            // The height is capped at 100, and three rows share what is left under the title.
            // Example: a height of 100 with fontHeight 16 gives rows of (100-16-8)/3 = 25 pixels.
            iconHeight = 100 > screenHeight ? screenHeight : 100;
            itemHeight =
                (iconHeight-MainCanvas4.fontHeight-8)/3;
        }

	startx = (screenWidth-100)/2;
	starty = (screenHeight-iconHeight)/2;

	if (MainCanvas4.screenWidth>=208) {
	    // 画边框
	    g.setColor (16777215);
	    g.fillRect ((screenWidth-iconWidth)/2, starty, iconWidth, iconHeight);
	    g.setColor (0);
	    g.drawRect ((screenWidth-iconWidth)/2, starty, iconWidth-1, iconHeight-1);

	    // 显示标题
	    g.fillRect ((screenWidth-iconWidth)/2+2, starty+2,
		iconWidth-4, MainCanvas4.fontHeight);
	} else {
	    // 画边框
	    g.setColor (16777215);
	    g.fillRect (startx, starty, 100, iconHeight);
	    g.setColor (0);
	    g.drawRect (startx, starty, 99, iconHeight-1);

	    // 显示标题
	    g.fillRect (startx+2, starty+2,
		96, MainCanvas4.fontHeight);
	}

	g.setColor (16777215);
	g.drawString (label, screenWidth/2, starty+2, Graphics.TOP|Graphics.HCENTER);
	g.setColor (0);

	int y2 = starty+2+MainCanvas4.fontHeight+2;

	// 开始显示图标
	for (int i = 0; i<3; i++) {
	    int x2 = startx+2;
	    for (int j=0; j<3; j++) {
		g.setClip (x2, y2, 33, itemHeight);
		g.drawString((i*3+j+1)+"", x2, y2, Graphics.LEFT|Graphics.TOP);
		x2+=10;
		MainCanvas4.instance.drawIcon (g, x2, y2, page*9+i*3+j);
		x2+=23;
	    }
	    y2 += itemHeight;
	}

	// The dots mark the lower corners that pointerPressed treats as page switches.
	MainCanvas4.instance.drawSmallDot (g, startx+2, starty+iconHeight-11, 0);
	MainCanvas4.instance.drawSmallDot (g, startx+87, starty+iconHeight-11, 1);
    }

    public void keyPressed (int key) {
	// Key events go to MultiME's global handlers together with this canvas.
	MultiME.globalKeyPressed (this, key);
    }

    public void keyRepeated (int key) {
	MultiME.globalKeyRepeated (this, key);
    }

    public void keyReleased (int key) {
	MultiME.globalKeyReleased (this, key);
    }

    // 释放类
    public static void staticSuperCleaningRoutine() {
	// Drops the shared goods values, so a later send no longer appends them.
	goodsValue = goodsMarker = goodsCode = null;
    }

    public final void pointerPressed (int x, int y) {
	// This geometry repeats the layout in paint; the two must be changed together.
	int iconHeight = 100 > getHeight() ? getHeight() : 100;
	int startx = (getWidth()-100)/2;
	int starty = (getHeight()-iconHeight)/2;

	// A tap on the 30x10 area at either bottom corner of the 100-pixel box toggles page between 0
	// and 1.
	if (MainCanvas4.isInRect (
	    new int[] {x, y}, startx, starty+90, 30, 10) || 
	    MainCanvas4.isInRect (
	    new int[] {x, y}, startx+70, starty+90, 30, 10)) {
	    page = 1 - page;
	    repaint();
	    return;
	}

	int top = starty+4+MainCanvas4.fontHeight;
	int itemHeight = (iconHeight-MainCanvas4.fontHeight-8)/3;

	// The cell index is the column (x-startx-2)/33, plus row*3, plus page*9. Example: with
	// 25-pixel rows, a tap 40 pixels right and 30 pixels below the grid top hits column 1, row 1,
	// icon 4. The {name} text is added to field 0 only if the field stays within its maximum size.
	if (x>=startx+2 && x<startx+101 && y>=top && y<top+itemHeight*3) {
	    if ((new StringBuffer(fields[0].getString())).append("{")
		.append(MainCanvas4.menuNames[(x-startx-2)/33+(y-top)/itemHeight*3+page*9])
		.append("}").toString().length() <= fields[0].getMaxSize()) {
		fields[0].setString ((new StringBuffer(fields[0].getString())).append("{")
		    .append(MainCanvas4.menuNames[(x-startx-2)/33+(y-top)/itemHeight*3+page*9])
		    .append("}").toString());
	    }
	    MainCanvas4.showScreen (currentScreen);
	} else if (MainCanvas4.isInRect (
	    new int[] {x, y}, 0, MainCanvas4.screenHeight-20, 50, MainCanvas4.screenHeight) || 
	    MainCanvas4.isInRect (
	    new int[] {x, y}, MainCanvas4.screenWidth-50, MainCanvas4.screenHeight-20,
		50, MainCanvas4.screenHeight)) {
	    // Taps in the 50-pixel bottom-left or bottom-right corner of the screen return to the
	    // input screen without inserting anything.
	    MainCanvas4.showScreen (currentScreen);
	}
    }

    // 初始化类
    public static void staticClinitSuperClone() {
	// Repeats the registration done by the static initializer.
	MultiME.classLoaded("nu");
    }

    // 处理重复按键
    public void __keyRepeated (int key) {}

    // 处理释放按键
    public void __keyReleased (int key) {}

    // 处理按下按键
    public void __keyPressed (int key) {
	// Key codes 49 to 57 are the characters '1' to '9' and map to cells 0 to 8 of the current
	// page; the +2 allows for the braces.
	if (key>=49 && key<=57) { // 按1-9
	    if (fields[0].getString().length()+MainCanvas4.menuNames[key-49+page*9].length()+2 <=
		fields[0].getMaxSize()) {
		fields[0].setString ((new StringBuffer(fields[0].getString())).append("{")
		    .append(MainCanvas4.menuNames[key-49+page*9]).append("}").toString());
	    }
	    MainCanvas4.showScreen (currentScreen);
	} else if (key==-6 || key==-7) { // 按左右软键
	    MainCanvas4.showScreen (currentScreen);
	} else if (key==-3 || key==KEY_NUM4 || key==-4 || key==KEY_NUM6) { // 按左右键
	    // page only alternates between 0 and 1, matching the two nine-icon pages drawn by paint.
	    page = 1 - page;
	    repaint();
	}
    }
}
