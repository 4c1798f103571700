/*
 * Maps a fixed set of named result codes to integer ids and back. getValue scans every constant in
 * turn and falls back to none, so an unknown code and code 1 both come back as none.
 */
package ag.a24h.common.events;

public enum ActivityResult
{
    none          (1),
    exit_app      (2000),
    exit_to_play  (2001),
    no_action     (100),
    hide_dialog   (201),
    start_payment (1001),
    start_app     (1002),

    restore_focus (3001),
    update_view   (3002),
    change_name   (3003),
    update_language(3004),

    camera_photo  (4001),
    gallery_photo (4002),
    request_gallery_photo_access(4003),

    login_next    (501),
    ad_return     (600), // возврат от рекламы со ссылкой
    ad_return_empty(601),
    ad_return_skip(602),
    error_web_form(701);


    private final int id;

    ActivityResult(int id_){
        id = id_;
    }

    public int index() {
        return id;
    }

    public boolean Compare(int id_) {
        return  id == id_;
    }

    /**
     * The ids of all constants are distinct, so at most one constant can match and the scan stops
     * there.
     */
    static public ActivityResult getValue(int id_) {
        for (ActivityResult en: values()) {
            if (en.Compare(id_)) return en;
        }
        return none;
    }
}
