package unnamed;

import multime.MultiME;

public final class ScriptCommand {
	public char type;

	public String text;

	public int amount;

	public int secondary;

    public int minValue = -1;

    public int maxValue = -1;

    public int stepValue = 0;

    public int originX;

    public int originY;

    public String label;

    public String altText;

    public int deadline;

    public String url;

    public int duration;

    public int extra;

    static {
        MultiME.classLoaded("eq");
    }

	// The command type is the character at index 6; comma-separated fields start at index 8.
	public final void parse(String codeLine, int timeOffset) {
		type = codeLine.charAt(6);
        Util.setSource(codeLine, 8, ",");
        deadline = Integer.parseInt(Util.nextToken()) + timeOffset
                + 10;
        String token;
        if (type == '0') {
                amount = Integer.parseInt(Util.nextToken());
                label = Util.nextToken();
                altText = Util.nextToken();
                text = Util.nextToken();
                token = Util.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    minValue = Integer.parseInt(token);
                }
                token = Util.nextToken();
                if ((token != null) && (token.length() > 0)) {
                	maxValue = Integer.parseInt(token);
                }
                token = Util.nextToken();
                if ((token != null) && (token.length() > 0)) {
                	stepValue = Integer.parseInt(token);
                }
        } else if (type == '1') {
                amount = Integer.parseInt(Util.nextToken());
                secondary = Integer.parseInt(Util.nextToken());
                text = Util.nextToken();
        } else if (type == '2') {
                amount = Integer.parseInt(Util.nextToken());
                token = Util.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    minValue = Integer.parseInt(token);
                }
                token = Util.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    maxValue = Integer.parseInt(token);
                }
                token = Util.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    stepValue = Integer.parseInt(token);
                }
                label = Util.nextToken();
                altText = Util.nextToken();
                text = Util.nextToken();
        } else if (type == '3') {
                amount = Integer.parseInt(Util.nextToken());
                secondary = Integer.parseInt(Util.nextToken());
                token = Util.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    minValue = Integer.parseInt(token);
                }
                token = Util.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    maxValue = Integer.parseInt(token);
                }
                token = Util.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    stepValue = Integer.parseInt(token);
                }
                text = Util.nextToken();
        } else if (type == '4') {
                amount = Integer.parseInt(Util.nextToken());
        } else if (type == '5') {
                amount = Integer.parseInt(Util.nextToken());
        } else if (type == '6') {
                amount = Integer.parseInt(Util.nextToken());
        } else if (type == '7') {
                text = Util.nextToken();
                duration = Integer.parseInt(Util.nextToken());
        } else if (type == '8') {
                text = codeLine.substring(codeLine.indexOf(",") + 1);
        } else if (type == 'e') {
                text = codeLine.substring(codeLine.indexOf(",") + 1);
        } else if (type == 'h') {
                text = codeLine.substring(codeLine.indexOf(",") + 1);
        } else if (type == 'a') {
                token = Util.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    minValue = Integer.parseInt(token);
                }
                token = Util.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    maxValue = Integer.parseInt(token);
                }
                token = Util.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    stepValue = Integer.parseInt(token);
                }
                amount = Integer.parseInt(Util.nextToken());
                this.extra = Integer.parseInt(Util.nextToken());
        } else if (type == 'b') {
                token = Util.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    minValue = Integer.parseInt(token);
                }
                token = Util.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    maxValue = Integer.parseInt(token);
                }
                token = Util.nextToken();
                if ((token != null) && (token.length() > 0)) {
                    stepValue = Integer.parseInt(token);
                }
                originX = parseOffsetX(Util.nextToken());
                originY = parseOffsetY(Util.nextToken());
        } else if (type == 'c') {

        } else if (type == 's') {
                text = Util.nextToken();
                originX = parseOffsetX(Util.nextToken());
                originY = parseOffsetY(Util.nextToken());
        } else if (type == 'z') {
                amount = Integer.parseInt(Util.nextToken());
                text = Util.nextToken();
                if (text != null) {
                    if ("".equals(text)) {

                    } else {

                    }
                }
        } else if (type == 'x') {
                amount = Integer.parseInt(Util.nextToken());
                originX = parseOffsetX(Util.nextToken());
                originY = parseOffsetY(Util.nextToken());
                duration = Integer.parseInt(Util.nextToken());
                url = Util.nextToken();
        } else if (type == 'r') {
                token = Util.nextToken();
                if ((token != null) && (!"".equals(token))) {
                    amount = Integer.parseInt(token);
                } else {
                    amount = -1;
                }
                duration = Integer.parseInt(Util.nextToken());
        } else if (type == 'y') {
                amount = Integer.parseInt(Util.nextToken());
                token = Util.nextToken();
                if (Util.nextToken().equals("m")) {
                    altText = token;
                } else {
                    label = token;
                }
        } else if (type == 'q') {
                originX = Integer.parseInt(Util.nextToken());
        }

        if ("".equals(label)) {
            label = null;
        }
        if ("".equals(altText)) {
            altText = null;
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
