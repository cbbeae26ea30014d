package unnamed;

import multime.MultiME;

// 一条解析后的记录
public final class lw {
    public int timestamp;
    public char type;
    public int value;
    public int value2;
    public String text;
    public String textA;
    public String textB;
    public String tag;
    
    public int gridX;
    public int gridY;
    
    public int count;
    
    public int extra;

    public int hitStart = -1;
    public int hitEnd = -1;
    public int hitStep;

    static {
        MultiME.classLoaded("lw");
    }
    
    /**
     * 解析一行记录：第6位为类型，从第8位起为逗号分隔的字段。
     * @param line 记录行
     * @param timeThres 时间基准，加在读出的时间上
     */
    public final void parse(String line, int timeThres) {
        this.type =line.charAt(6);
        StringUtil.initTokenizer(line, 8, ",");
        this.timestamp = timeThres + Integer.parseInt(StringUtil.nextToken()) + 10;
        // 按类型字符解析其余字段
        if (this.type == '0') {
            this.value = Integer.parseInt(StringUtil.nextToken());
            this.textA = StringUtil.nextToken();
            this.textB = StringUtil.nextToken();
            this.text = StringUtil.nextToken();
            String tmps = StringUtil.nextToken();
            String tmps2 = StringUtil.nextToken();
            String tmps3 = StringUtil.nextToken();
            if (tmps != null && tmps.length() > 0) 
            	this.hitStart = Integer.parseInt(tmps);
            if (tmps2 != null && tmps2.length() > 0) 
            	this.hitEnd = Integer.parseInt(tmps2);
            if (tmps3 != null && tmps3.length() > 0) 
            	this.hitStep = Integer.parseInt(tmps3);
        }
        else if (this.type == '1') {
            this.value = Integer.parseInt(StringUtil.nextToken());
            this.value2 = Integer.parseInt(StringUtil.nextToken());
            this.text = StringUtil.nextToken();
        }
        else if (this.type == '2') {
            this.value = Integer.parseInt(StringUtil.nextToken());
        	String tmps = StringUtil.nextToken();
            String tmps2 = StringUtil.nextToken();
            String tmps3 = StringUtil.nextToken();
            if (tmps != null && tmps.length() > 0) 
            	this.hitStart = Integer.parseInt(tmps);
            if (tmps2 != null && tmps2.length() > 0) 
            	this.hitEnd = Integer.parseInt(tmps2);
            if (tmps3 != null && tmps3.length() > 0) 
            	this.hitStep = Integer.parseInt(tmps3);
            this.textA = StringUtil.nextToken();
            this.textB = StringUtil.nextToken();
            this.text = StringUtil.nextToken();
        }
        else if (this.type == '3') {
            this.value = Integer.parseInt(StringUtil.nextToken());
            this.value2 = Integer.parseInt(StringUtil.nextToken());
            String tmps = StringUtil.nextToken();
            String tmps2 = StringUtil.nextToken();
            String tmps3 = StringUtil.nextToken();
            if (tmps != null && tmps.length() > 0) 
            	this.hitStart = Integer.parseInt(tmps);
            if (tmps2 != null && tmps2.length() > 0) 
            	this.hitEnd = Integer.parseInt(tmps2);
            if (tmps3 != null && tmps3.length() > 0) 
            	this.hitStep = Integer.parseInt(tmps3);
            this.text = StringUtil.nextToken();
        }
        else if (this.type == '4') {
            this.value = Integer.parseInt(StringUtil.nextToken());
        }
        else if (this.type == '5') {
            this.value = Integer.parseInt(StringUtil.nextToken());
        }
        else if (this.type == '6') {
            this.value = Integer.parseInt(StringUtil.nextToken());
        }
        else if (this.type == '7') {
            this.text = StringUtil.nextToken();
            this.count = Integer.parseInt(StringUtil.nextToken());
        }
        else if (this.type == '8') {
        	this.text = line.substring(line.indexOf(",") + 1);
        }
        else if (this.type == 'e') {
        	this.text = line.substring(line.indexOf(",") + 1);
        }
        else if (this.type == 'h') {
        	this.text = line.substring(line.indexOf(",") + 1);
        }
        else if (this.type == 'a') {
        	String tmps = StringUtil.nextToken();
            String tmps2 = StringUtil.nextToken();
            String tmps3 = StringUtil.nextToken();
            if (tmps != null && tmps.length() > 0) 
            	this.hitStart = Integer.parseInt(tmps);
            if (tmps2 != null && tmps2.length() > 0) 
            	this.hitEnd = Integer.parseInt(tmps2);
            if (tmps3 != null && tmps3.length() > 0) 
            	this.hitStep = Integer.parseInt(tmps3);
            this.value = Integer.parseInt(StringUtil.nextToken());
            this.extra = Integer.parseInt(StringUtil.nextToken());
        }
        else if (this.type == 'b') {
        	String tmps = StringUtil.nextToken();
            String tmps2 = StringUtil.nextToken();
            String tmps3 = StringUtil.nextToken();
            if (tmps != null && tmps.length() > 0) 
            	this.hitStart = Integer.parseInt(tmps);
            if (tmps2 != null && tmps2.length() > 0) 
            	this.hitEnd = Integer.parseInt(tmps2);
            if (tmps3 != null && tmps3.length() > 0) 
            	this.hitStep = Integer.parseInt(tmps3);
            this.gridX = lw.parseGridX(StringUtil.nextToken());
            this.gridY = lw.parseGridY(StringUtil.nextToken());
        }
        else if (this.type == 'c') {
        }
        else if (this.type == 's') {
            this.text = StringUtil.nextToken();
            this.gridX = lw.parseGridX(StringUtil.nextToken());
            this.gridY = lw.parseGridY(StringUtil.nextToken());
        }
        else if (this.type == 'z') {
            this.value = Integer.parseInt(StringUtil.nextToken());
            this.text = StringUtil.nextToken();
            if (this.text != null && "".equals(this.text))
                this.text = "";
        }
        else if (this.type == 'x') {
            this.value = Integer.parseInt(StringUtil.nextToken());
            this.gridX = lw.parseGridX(StringUtil.nextToken());
            this.gridY = lw.parseGridY(StringUtil.nextToken());
            this.count = Integer.parseInt(StringUtil.nextToken());
            this.tag = StringUtil.nextToken();
        }
        else if (this.type == 'r') {
        	String tmp;
        	if ((tmp = StringUtil.nextToken()) != null && !"".equals(tmp))
        		this.value = Integer.parseInt(tmp);
        	else
        		this.value = -1;
        	this.count = Integer.parseInt(StringUtil.nextToken());
        }
        // 下一个字段为"m"时存入textB，否则存入textA
        else if (this.type == 'y') {
        	this.value = Integer.parseInt(StringUtil.nextToken());
        	String robotTmp = StringUtil.nextToken();
        	if (StringUtil.nextToken().equals("m"))
        		this.textB = robotTmp;
        	else
        		this.textA = robotTmp;
        }
        else if (this.type == 'q') {
        	this.gridX = Integer.parseInt(StringUtil.nextToken());
        }
        
        if ("".equals(this.textA))
            this.textA = null;
        if ("".equals(this.textB))
            this.textB = null;
    }
    
    // 解析座标点
    private static int parseGridX(String value) {
        if (value == null || "".equals(value))
            return 33;
        return Integer.parseInt(value);
    }

    // 解析座标点
    private static int parseGridY(String value) {
        if (value == null || "".equals(value))
            return 39;
        return Integer.parseInt(value);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("lw");
    }

    public static void staticSuperCleaningRoutine() {}
}
