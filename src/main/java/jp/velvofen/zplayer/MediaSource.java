package jp.velvofen.zplayer;

/**
 * Holds either an index or a uri, chosen by kind. The unused field keeps its default of 0 or "",
 * so check getKind() before reading either.
 */
public class MediaSource {
    public static int KIND_INDEX = 0;
    public static int KIND_URI = 1;

    private int kind;

    private String name = "";
    private int index = 0;
    private String uri = "";

    private MediaSource(){}
    public static MediaSource ofIndex(String name,int index){
        MediaSource fs = new MediaSource();
        fs.kind = KIND_INDEX;
        fs.name = name;
        fs.index = index;
        return fs;
    }
    public static MediaSource ofUri(String name,String uri){
        MediaSource fs = new MediaSource();
        fs.kind = KIND_URI;
        fs.name = name;
        fs.uri = uri;
        return fs;
    }
    public String getName() {
        return name;
    }
    public int getIndex() { return index; }
    public int getKind(){return kind;}
    public String getUri() { return uri; }
}
