package ag.a24h.api.models.system;

import com.google.android.exoplayer2.Format;
import com.google.gson.annotations.SerializedName;

/**
 * Описание дорожки
 *  {
 *         "render_index": 1,
 *         "group_id": 0,
 *         "track_id": 0,
 *         "format": {
 *           "id": "0:1:0",
 *           "containerMimeType": null,
 *           "sampleMimeType": "audio/mp4a-latm",
 *           "codecs": "mp4a.40.2",
 *           "channelCount": 2,
 *           "sampleRate": 48000,
 *           "bitrate": -1,
 *           "language": "rus",
 *           "selectionFlags": 1
 *         }
 *       },
 *
 */
public class Track extends Name {
    // Индекс рендера, к которому относится описание дорожки.
    @SerializedName("render_index")
    public final int render_index;
    // индекс группы дорожек внутри рендера
    @SerializedName("group_id")
    public final int group_id;
    // дорожка в группе
    @SerializedName("track_id")
    public final int track_id;
    @SerializedName("lang")
    public final String lang;
    /**
     * Read from the JSON key "tack_type" exactly as spelled. The sample above has neither lang nor
     * tack_type.
     */
    @SerializedName("tack_type")
    public final int tack_type;
    @SerializedName("format")
    public final com.google.android.exoplayer2.Format format;

    /**
     * The id and name go to the Name base. All fields are final and set only here in code, though
     * Gson writes final fields by reflection when deserializing.
     */
    public Track(int id, String name, int render_index, int group_id, int track_id, String lang, int tack_type, Format format ) {
        super(id, name );
        this.render_index = render_index;
        this.group_id = group_id;
        this.track_id = track_id;
        this.lang = lang;
        this.tack_type = tack_type;
        this.format = format;
    }

}
