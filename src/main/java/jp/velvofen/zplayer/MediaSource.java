package jp.velvofen.zplayer;

/**
 * Holds either a position or a state, chosen by kind. The unused field keeps its default of 0 or
 * "", so check getKind() before reading either.
 */
public class MediaSource {
    public static int KIND_POSITION = 0;
    public static int KIND_STATE = 1;

    private int kind;

    private String name = "";
    private int position = 0;
    private String state = "";

    private MediaSource(){}
    public static MediaSource ofPosition(String name,int position){
        MediaSource fs = new MediaSource();
        fs.kind = KIND_POSITION;
        fs.name = name;
        fs.position = position;
        return fs;
    }
    public static MediaSource ofState(String name,String state){
        MediaSource fs = new MediaSource();
        fs.kind = KIND_STATE;
        fs.name = name;
        fs.state = state;
        return fs;
    }
    public String getName() {
        return name;
    }
    public int getPosition() { return position; }
    public int getKind(){return kind;}
    public String getState() { return state; }
}
