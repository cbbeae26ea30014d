/*
 * Parses one script line into a record: the type character sits at index 6, and comma-separated
 * fields are read from index 8 through the static Tokenizer3. The type decides which fields are
 * read and in what order. For every type the first field is a time offset turned into duration.
 * Fields a type does not read keep their earlier or default values, and empty text and label end
 * up null.
 */
package unnamed;

import multime.MultiME;

// 一条解析后的记录
public final class ScriptCommand3 {
    /**
     * Absolute time: the base passed to parse plus the line's first field plus 10.
     */
    public int duration;
    public char type;
    public int value;
    public int secondValue;
    public String content;
    public String text;
    public String label;
    public String tag;
    
    public int rangeStart;
    public int rangeEnd;
    
    public int count;
    
    public int extra;

    /**
     * Optional range read by several types; -1 and a hitStep of 0 remain when those tokens are
     * missing or empty.
     */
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
        // charAt(6) needs a line of at least 7 characters; after begin, each nextToken below
        // continues through the same line in order.
        this.type =line.charAt(6);
        Tokenizer3.begin(line, 8, ",");
        // With timeThres 100 and a first field of 25, duration is 135. Required numeric fields
        // make Integer.parseInt throw NumberFormatException when missing or not numeric, and the
        // exception leaves parse.
        this.duration = timeThres + Integer.parseInt(Tokenizer3.nextToken()) + 10;
        // 按类型字符解析其余字段
        if (this.type == '0') {
            this.value = Integer.parseInt(Tokenizer3.nextToken());
            this.text = Tokenizer3.nextToken();
            this.label = Tokenizer3.nextToken();
            this.content = Tokenizer3.nextToken();
            String tmps = Tokenizer3.nextToken();
            String tmps2 = Tokenizer3.nextToken();
            String tmps3 = Tokenizer3.nextToken();
            if (tmps != null && tmps.length() > 0) 
            	this.hitStart = Integer.parseInt(tmps);
            if (tmps2 != null && tmps2.length() > 0) 
            	this.hitEnd = Integer.parseInt(tmps2);
            if (tmps3 != null && tmps3.length() > 0) 
            	this.hitStep = Integer.parseInt(tmps3);
        }
        else if (this.type == '1') {
            this.value = Integer.parseInt(Tokenizer3.nextToken());
            this.secondValue = Integer.parseInt(Tokenizer3.nextToken());
            this.content = Tokenizer3.nextToken();
        }
        else if (this.type == '2') {
            // Type 2 reads the optional hit fields right after value and before its text fields,
            // unlike type 0.
            this.value = Integer.parseInt(Tokenizer3.nextToken());
        	String tmps = Tokenizer3.nextToken();
            String tmps2 = Tokenizer3.nextToken();
            String tmps3 = Tokenizer3.nextToken();
            if (tmps != null && tmps.length() > 0) 
            	this.hitStart = Integer.parseInt(tmps);
            if (tmps2 != null && tmps2.length() > 0) 
            	this.hitEnd = Integer.parseInt(tmps2);
            if (tmps3 != null && tmps3.length() > 0) 
            	this.hitStep = Integer.parseInt(tmps3);
            this.text = Tokenizer3.nextToken();
            this.label = Tokenizer3.nextToken();
            this.content = Tokenizer3.nextToken();
        }
        else if (this.type == '3') {
            this.value = Integer.parseInt(Tokenizer3.nextToken());
            this.secondValue = Integer.parseInt(Tokenizer3.nextToken());
            String tmps = Tokenizer3.nextToken();
            String tmps2 = Tokenizer3.nextToken();
            String tmps3 = Tokenizer3.nextToken();
            if (tmps != null && tmps.length() > 0) 
            	this.hitStart = Integer.parseInt(tmps);
            if (tmps2 != null && tmps2.length() > 0) 
            	this.hitEnd = Integer.parseInt(tmps2);
            if (tmps3 != null && tmps3.length() > 0) 
            	this.hitStep = Integer.parseInt(tmps3);
            this.content = Tokenizer3.nextToken();
        }
        else if (this.type == '4') {
            this.value = Integer.parseInt(Tokenizer3.nextToken());
        }
        else if (this.type == '5') {
            this.value = Integer.parseInt(Tokenizer3.nextToken());
        }
        else if (this.type == '6') {
            this.value = Integer.parseInt(Tokenizer3.nextToken());
        }
        else if (this.type == '7') {
            this.content = Tokenizer3.nextToken();
            this.count = Integer.parseInt(Tokenizer3.nextToken());
        }
        else if (this.type == '8') {
        	// Types 8, e and h take content from after the first comma anywhere in the line,
        	// unsplit, so it keeps any commas it contains.
        	this.content = line.substring(line.indexOf(",") + 1);
        }
        else if (this.type == 'e') {
        	this.content = line.substring(line.indexOf(",") + 1);
        }
        else if (this.type == 'h') {
        	this.content = line.substring(line.indexOf(",") + 1);
        }
        else if (this.type == 'a') {
        	String tmps = Tokenizer3.nextToken();
            String tmps2 = Tokenizer3.nextToken();
            String tmps3 = Tokenizer3.nextToken();
            if (tmps != null && tmps.length() > 0) 
            	this.hitStart = Integer.parseInt(tmps);
            if (tmps2 != null && tmps2.length() > 0) 
            	this.hitEnd = Integer.parseInt(tmps2);
            if (tmps3 != null && tmps3.length() > 0) 
            	this.hitStep = Integer.parseInt(tmps3);
            this.value = Integer.parseInt(Tokenizer3.nextToken());
            this.extra = Integer.parseInt(Tokenizer3.nextToken());
        }
        else if (this.type == 'b') {
        	String tmps = Tokenizer3.nextToken();
            String tmps2 = Tokenizer3.nextToken();
            String tmps3 = Tokenizer3.nextToken();
            if (tmps != null && tmps.length() > 0) 
            	this.hitStart = Integer.parseInt(tmps);
            if (tmps2 != null && tmps2.length() > 0) 
            	this.hitEnd = Integer.parseInt(tmps2);
            if (tmps3 != null && tmps3.length() > 0) 
            	this.hitStep = Integer.parseInt(tmps3);
            // Missing or empty grid tokens default to 33 and 39 through parseGridX and parseGridY.
            this.rangeStart = ScriptCommand3.parseGridX(Tokenizer3.nextToken());
            this.rangeEnd = ScriptCommand3.parseGridY(Tokenizer3.nextToken());
        }
        else if (this.type == 'c') {
        }
        else if (this.type == 's') {
            this.content = Tokenizer3.nextToken();
            this.rangeStart = ScriptCommand3.parseGridX(Tokenizer3.nextToken());
            this.rangeEnd = ScriptCommand3.parseGridY(Tokenizer3.nextToken());
        }
        else if (this.type == 'z') {
            this.value = Integer.parseInt(Tokenizer3.nextToken());
            this.content = Tokenizer3.nextToken();
            if (this.content != null && "".equals(this.content))
                this.content = "";
        }
        else if (this.type == 'x') {
            this.value = Integer.parseInt(Tokenizer3.nextToken());
            this.rangeStart = ScriptCommand3.parseGridX(Tokenizer3.nextToken());
            this.rangeEnd = ScriptCommand3.parseGridY(Tokenizer3.nextToken());
            this.count = Integer.parseInt(Tokenizer3.nextToken());
            this.tag = Tokenizer3.nextToken();
        }
        else if (this.type == 'r') {
        	// An empty or absent field gives value -1 instead of a parse error.
        	String tmp;
        	if ((tmp = Tokenizer3.nextToken()) != null && !"".equals(tmp))
        		this.value = Integer.parseInt(tmp);
        	else
        		this.value = -1;
        	this.count = Integer.parseInt(Tokenizer3.nextToken());
        }
        // 下一个字段为"m"时存入textB，否则存入textA
        else if (this.type == 'y') {
        	this.value = Integer.parseInt(Tokenizer3.nextToken());
        	String robotTmp = Tokenizer3.nextToken();
        	// The third field decides where the second goes: label when it is "m", text for any
        	// other value.
        	if (Tokenizer3.nextToken().equals("m"))
        		this.label = robotTmp;
        	else
        		this.text = robotTmp;
        }
        else if (this.type == 'q') {
        	// Type q reads rangeStart as a plain integer, with no grid default.
        	this.rangeStart = Integer.parseInt(Tokenizer3.nextToken());
        }
        
        // Empty text and label become null for every type, so after parsing an empty field and an
        // absent one look the same.
        if ("".equals(this.text))
            this.text = null;
        if ("".equals(this.label))
            this.label = null;
    }
    
    // 解析座标点
    private static int parseGridX(String value) {
        // Missing or empty input yields 33; any other text must be a decimal integer.
        if (value == null || "".equals(value))
            return 33;
        return Integer.parseInt(value);
    }

    // 解析座标点
    private static int parseGridY(String value) {
        // Missing or empty input yields 39; any other text must be a decimal integer.
        if (value == null || "".equals(value))
            return 39;
        return Integer.parseInt(value);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("lw");
    }

    public static void staticSuperCleaningRoutine() {}
}
