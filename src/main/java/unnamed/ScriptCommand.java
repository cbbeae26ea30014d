package unnamed;

import multime.MultiME;

public final class ScriptCommand {
	public char type;

	public String text;

	public int value;

	public int value2;

    public int optionOne = -1;

    public int optionTwo = -1;

    public int optionThree = 0;

    public int offsetX;

    public int offsetY;

    public String label;

    public String tag;

    public int frameTime;

    public String imageName;

    public int counter;

    public int extraIndex;

    static {
        MultiME.classLoaded("eq");
    }

	// The command type is the character at index 6; comma-separated fields start at index 8.
	public final void parse(String codeLine, int timeOffset) {
		type = codeLine.charAt(6);
        Tokenizer2.setSource(codeLine, 8, ",");
        frameTime = Integer.parseInt(Tokenizer2.nextToken()) + timeOffset
                + 10;
        String token;
        if (type == '0') {
                value = Integer.parseInt(Tokenizer2.nextToken());
                label = Tokenizer2.nextToken();
                tag = Tokenizer2.nextToken();
                text = Tokenizer2.nextToken();
                token = Tokenizer2.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    optionOne = Integer.parseInt(token);
                }
                token = Tokenizer2.nextToken();
                if ((token != null) && (token.length() > 0)) {
                	optionTwo = Integer.parseInt(token);
                }
                token = Tokenizer2.nextToken();
                if ((token != null) && (token.length() > 0)) {
                	optionThree = Integer.parseInt(token);
                }
        } else if (type == '1') {
                value = Integer.parseInt(Tokenizer2.nextToken());
                value2 = Integer.parseInt(Tokenizer2.nextToken());
                text = Tokenizer2.nextToken();
        } else if (type == '2') {
                value = Integer.parseInt(Tokenizer2.nextToken());
                token = Tokenizer2.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    optionOne = Integer.parseInt(token);
                }
                token = Tokenizer2.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    optionTwo = Integer.parseInt(token);
                }
                token = Tokenizer2.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    optionThree = Integer.parseInt(token);
                }
                label = Tokenizer2.nextToken();
                tag = Tokenizer2.nextToken();
                text = Tokenizer2.nextToken();
        } else if (type == '3') {
                value = Integer.parseInt(Tokenizer2.nextToken());
                value2 = Integer.parseInt(Tokenizer2.nextToken());
                token = Tokenizer2.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    optionOne = Integer.parseInt(token);
                }
                token = Tokenizer2.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    optionTwo = Integer.parseInt(token);
                }
                token = Tokenizer2.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    optionThree = Integer.parseInt(token);
                }
                text = Tokenizer2.nextToken();
        } else if (type == '4') {
                value = Integer.parseInt(Tokenizer2.nextToken());
        } else if (type == '5') {
                value = Integer.parseInt(Tokenizer2.nextToken());
        } else if (type == '6') {
                value = Integer.parseInt(Tokenizer2.nextToken());
        } else if (type == '7') {
                text = Tokenizer2.nextToken();
                counter = Integer.parseInt(Tokenizer2.nextToken());
        } else if (type == '8') {
                text = codeLine.substring(codeLine.indexOf(",") + 1);
        } else if (type == 'e') {
                text = codeLine.substring(codeLine.indexOf(",") + 1);
        } else if (type == 'h') {
                text = codeLine.substring(codeLine.indexOf(",") + 1);
        } else if (type == 'a') {
                token = Tokenizer2.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    optionOne = Integer.parseInt(token);
                }
                token = Tokenizer2.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    optionTwo = Integer.parseInt(token);
                }
                token = Tokenizer2.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    optionThree = Integer.parseInt(token);
                }
                value = Integer.parseInt(Tokenizer2.nextToken());
                this.extraIndex = Integer.parseInt(Tokenizer2.nextToken());
        } else if (type == 'b') {
                token = Tokenizer2.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    optionOne = Integer.parseInt(token);
                }
                token = Tokenizer2.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    optionTwo = Integer.parseInt(token);
                }
                token = Tokenizer2.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    optionThree = Integer.parseInt(token);
                }
                offsetX = parseOffsetX(Tokenizer2.nextToken());
                offsetY = parseOffsetY(Tokenizer2.nextToken());
        } else if (type == 'c') {

        } else if (type == 's') {
                text = Tokenizer2.nextToken();
                offsetX = parseOffsetX(Tokenizer2.nextToken());
                offsetY = parseOffsetY(Tokenizer2.nextToken());
        } else if (type == 'z') {
                value = Integer.parseInt(Tokenizer2.nextToken());
                text = Tokenizer2.nextToken();
                if (text != null) {
                    if ("".equals(text)) {

                    } else {

                    }
                }
        } else if (type == 'x') {
                value = Integer.parseInt(Tokenizer2.nextToken());
                offsetX = parseOffsetX(Tokenizer2.nextToken());
                offsetY = parseOffsetY(Tokenizer2.nextToken());
                counter = Integer.parseInt(Tokenizer2.nextToken());
                imageName = Tokenizer2.nextToken();
        } else if (type == 'r') {
                token = Tokenizer2.nextToken();
                if ((token != null) && (!"".equals(token))) {
                    value = Integer.parseInt(token);
                } else {
                    value = -1;
                }
                counter = Integer.parseInt(Tokenizer2.nextToken());
        } else if (type == 'y') {
                value = Integer.parseInt(Tokenizer2.nextToken());
                token = Tokenizer2.nextToken();
                if (Tokenizer2.nextToken().equals("m")) {
                    tag = token;
                } else {
                    label = token;
                }
        } else if (type == 'q') {
                offsetX = Integer.parseInt(Tokenizer2.nextToken());
        }

        if ("".equals(label)) {
            label = null;
        }
        if ("".equals(tag)) {
            tag = null;
        }
	}

    private static int parseOffsetX(String value) {
        return ((value == null) || ("".equals(value))) ? 33
                : Integer.parseInt(value);
    }

    private static int parseOffsetY(String value) {
        return ((value == null) || ("".equals(value))) ? 39
                : Integer.parseInt(value);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("eq");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
