package unnamed;

import multime.MultiME;

public final class Packet {

    public char type;

    public String text;

    public int value;

    public int optionOne = -1;
    public int optionTwo = -1;
    public int optionThree = 0;

    public int frameTime;

    public String tag;

    public String imageName;

    public int offsetX;

    public String label;

    public int offsetY;

    public int tileSize;

    public int counter;

    public int value2;

    public final void parse(final String msg, final int currentTick) {
        this.type = msg.charAt(6);
        Tokenizer2.setSource(msg, 8, ",");
        this.frameTime = currentTick + Integer.parseInt(Tokenizer2.nextToken()) + 10;
        if (this.type == '0') {
            this.value = Integer.parseInt(Tokenizer2.nextToken());
            this.tag = Tokenizer2.nextToken();
            this.label = Tokenizer2.nextToken();
            this.text = Tokenizer2.nextToken();
            final String v1 = Tokenizer2.nextToken();
            final String v2 = Tokenizer2.nextToken();
            final String v3 = Tokenizer2.nextToken();
            if (v1 != null && v1.length() > 0) {
                this.optionOne = Integer.parseInt(v1);
            }
            if (v2 != null && v2.length() > 0) {
                this.optionTwo = Integer.parseInt(v2);
            }
            if (v3 != null && v3.length() > 0) {
                this.optionThree = Integer.parseInt(v3);
            }
        } else if (this.type == '1') {
            this.value = Integer.parseInt(Tokenizer2.nextToken());
            this.value2 = Integer.parseInt(Tokenizer2.nextToken());
            this.text = Tokenizer2.nextToken();
        } else if (this.type == '2') {
            this.value = Integer.parseInt(Tokenizer2.nextToken());
            final String v1 = Tokenizer2.nextToken();
            final String v2 = Tokenizer2.nextToken();
            final String v3 = Tokenizer2.nextToken();
            if (v1 != null && v1.length() > 0) {
                this.optionOne = Integer.parseInt(v1);
            }
            if (v2 != null && v2.length() > 0) {
                this.optionTwo = Integer.parseInt(v2);
            }
            if (v3 != null && v3.length() > 0) {
                this.optionThree = Integer.parseInt(v3);
            }
            this.tag = Tokenizer2.nextToken();
            this.label = Tokenizer2.nextToken();
            this.text = Tokenizer2.nextToken();
        } else if (this.type == '3') {
            this.value = Integer.parseInt(Tokenizer2.nextToken());
            this.value2 = Integer.parseInt(Tokenizer2.nextToken());
            final String v1 = Tokenizer2.nextToken();
            final String v2 = Tokenizer2.nextToken();
            final String v3 = Tokenizer2.nextToken();
            if (v1 != null && v1.length() > 0) {
                this.optionOne = Integer.parseInt(v1);
            }
            if (v2 != null && v2.length() > 0) {
                this.optionTwo = Integer.parseInt(v2);
            }
            if (v3 != null && v3.length() > 0) {
                this.optionThree = Integer.parseInt(v3);
            }
            this.text = Tokenizer2.nextToken();
        } else if (this.type == '4') {
            this.value = Integer.parseInt(Tokenizer2.nextToken());
        } else if (this.type == '5') {
            this.value = Integer.parseInt(Tokenizer2.nextToken());
        } else if (this.type == '6') {
            this.value = Integer.parseInt(Tokenizer2.nextToken());
        } else if (this.type == '7') {
            this.text = Tokenizer2.nextToken();
            this.counter = Integer.parseInt(Tokenizer2.nextToken());
        } else if (this.type == '8') {
            this.text = msg.substring(msg.indexOf(",") + 1);
        } else if (this.type == 'e') {
            this.text = msg.substring(msg.indexOf(",") + 1);
        } else if (this.type == 'h') {
            this.text = msg.substring(msg.indexOf(",") + 1);
        } else if (this.type == 'a') {
            final String v1 = Tokenizer2.nextToken();
            final String v2 = Tokenizer2.nextToken();
            final String v3 = Tokenizer2.nextToken();
            if (v1 != null && v1.length() > 0) {
                this.optionOne = Integer.parseInt(v1);
            }
            if (v2 != null && v2.length() > 0) {
                this.optionTwo = Integer.parseInt(v2);
            }
            if (v3 != null && v3.length() > 0) {
                this.optionThree = Integer.parseInt(v3);
            }
            this.value = Integer.parseInt(Tokenizer2.nextToken());
            this.tileSize = Integer.parseInt(Tokenizer2.nextToken());
        } else if (this.type == 'b') {
            final String v1 = Tokenizer2.nextToken();
            final String v2 = Tokenizer2.nextToken();
            final String v3 = Tokenizer2.nextToken();
            if (v1 != null && v1.length() > 0) {
                this.optionOne = Integer.parseInt(v1);
            }
            if (v2 != null && v2.length() > 0) {
                this.optionTwo = Integer.parseInt(v2);
            }
            if (v3 != null && v3.length() > 0) {
                this.optionThree = Integer.parseInt(v3);
            }
            this.offsetX = parseStart(Tokenizer2.nextToken());
            this.offsetY = parseEnd(Tokenizer2.nextToken());
        } else if (this.type != 'c') {
            if (this.type == 's') {
                this.text = Tokenizer2.nextToken();
                this.offsetX = parseStart(Tokenizer2.nextToken());
                this.offsetY = parseEnd(Tokenizer2.nextToken());
            } else if (this.type == 'z') {
                this.value = Integer.parseInt(Tokenizer2.nextToken());
                this.text = Tokenizer2.nextToken();
                if (this.text != null && "".equals(this.text)) {

                }
            } else if (this.type == 'x') {
                this.value = Integer.parseInt(Tokenizer2.nextToken());
                this.offsetX = parseStart(Tokenizer2.nextToken());
                this.offsetY = parseEnd(Tokenizer2.nextToken());
                this.counter = Integer.parseInt(Tokenizer2.nextToken());
                this.imageName = Tokenizer2.nextToken();
            } else if (this.type == 'r') {
                final String v1 = Tokenizer2.nextToken();
                if (v1 != null && !"".equals(v1)) {
                    this.value = Integer.parseInt(v1);
                } else {
                    this.value = -1;
                }
                this.counter = Integer.parseInt(Tokenizer2.nextToken());
            } else if (this.type == 'y') {
                this.value = Integer.parseInt(Tokenizer2.nextToken());
                final String str = Tokenizer2.nextToken();
                final String param = Tokenizer2.nextToken();
                if (param.equals("m")) {
                    this.label = str;
                } else {
                    this.tag = str;
                }
            } else if (this.type == 'q') {
                this.offsetX = Integer.parseInt(Tokenizer2.nextToken());
            }
        }
        if ("".equals(this.tag)) {
            this.tag = null;
        }
        if ("".equals(this.label)) {
            this.label = null;
        }
    }

    private static int parseStart(String token) {
        if (token == null || "".equals(token)) {
            token = "33";
        }
        final int f = Integer.parseInt(token);
        return f;
    }

    private static int parseEnd(String token) {
        if (token == null || "".equals(token)) {
            token = "39";
        }
        final int f = Integer.parseInt(token);
        return f;
    }

    public static void staticSuperCleaningRoutine() {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("gl");
    }

    static {
        MultiME.classLoaded("gl");
    }
}
