/*
 * Keeps the app's shared loaded data in static fields and in one lazily created instance: the
 * channels the user can watch, the channel categories, the subscriptions, the shared program guide
 * and the seek mode. The load methods fill this data from asynchronous API callbacks. Each of them
 * counts down a counter, and the caller's Loader gets onLoad when that counter reaches zero.
 * load() uses the static counter that isLoading reads, while loadSettings, loadPaymentData and
 * loadLightData use counters local to the call. The lookup methods scan these arrays linearly and
 * return null when nothing matches or the data is not loaded yet. A helper also formats second and
 * minute counts with a word ending chosen by the number.
 */
package ag.a24h.tools;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Packet;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.Video;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.os.Handler;
import android.util.Log;

/**
 * класс соединяет вместе пользователей типа GUI и API
 */
public class DataMain {
    private static final String TAG = DataMain.class.getSimpleName();

    /**
     * Created on the first call to instance() and reused afterwards; the instance fields below
     * live in it.
     */
    private static DataMain self = null;

    private Categorie[] mCatalogs = null;
    /**
     * Null until one of the channel loads (load, loadPaymentData, loadLightData) gets a successful
     * response; each success replaces the whole array.
     */
    public static Channel[] accessChannels = null;
    private Schedule mGuide;
    /**
     * Set to true when the counter in load, loadPaymentData or loadLightData reaches zero;
     * loadSettings never sets it.
     */
    private boolean loadMetaData = false; // произведена ли загрузка метаданных

    /**
     * Zero and non-zero are the only cases setSeekMode tells apart when it reports the mode.
     */
    private int nSeekMode = 0;

    public static DataMain instance()
    {
        if ( self == null )
            self = new DataMain();
        return self;
    }
    /**
     * список  каналов к которым есть доступ
     */
    public static Channel[] accessChannels() {
        return accessChannels;
    }

    /**
     * Prefers the first accessible channel. If that list is null or empty, falls back to the first
     * channel of the first category that has any channels, and returns null when neither exists.
     */
    public Channel getFirst() {
        if (accessChannels() != null && accessChannels().length != 0) {
            return accessChannels()[0];
        }

        Categorie[] catalog = mCatalogs;
        if (catalog != null) {
            for (Categorie c : catalog) {
                if (c.channels.length > 0) return c.channels[0];
            }
        }
        return null;
    }

    /**
     * Searches the categories first and only then falls back to get(id). A channel present in both
     * therefore comes back as the category's instance, and categories are matched by getId() while
     * get compares the id field.
     */
    public Channel getAll(long id) {
        Categorie[] categories = mCatalogs;
        if (categories != null) {
            for (Categorie c : categories) {
                Channel[] channels = c.channels;
                for (Channel chanel : channels)
                    if (chanel.getId() == id) return chanel;
            }
        }
        return get(id);
    }

    /**
     * Returns the first accessible channel with that id, or null if channels are not loaded or
     * none match.
     */
    public Channel get(long nId) {
        Channel[] tmp = accessChannels;
        if (tmp == null) return null;
        for (Channel c : tmp) {
            if (c.id == nId) return c;
        }
        return null;
    }

    /**
     * Same linear scan as get, but matches the channel number num instead of its id.
     */
    public Channel getNumber(int number) {
        Channel[] tmp = accessChannels;
        if (tmp == null) return null;
        for (Channel c : tmp) {
            if (c.num == number) return c;
        }
        return null;
    }

    private void setCatalog(Categorie[] mCatalogs) {
        this.mCatalogs = mCatalogs;
    }

    public Categorie[] getCatalogs() {
        return mCatalogs;
    }

    /**
     * Iterates mCatalogs without a null check, so it needs categories to be loaded; getCatalog is
     * the variant that returns null on an unloaded catalog.
     */
    public Categorie getCategorie(long id) {
        for (Categorie c : mCatalogs)
            if (c.getId() == id) return c;
        return null;
    }

    public Channel getChannel() {
        // The remembered channel is stored per profile under the key "channel" plus the profile
        // id, with 0 when no profile is current, e.g. profile 7 reads "channel7".
        long id = (Profiles.current == null ? 0 : Profiles.current.getId());
        id = GlobalVar.GlobalVars().getPrefInt("channel" + id);
        // The stored int is widened to long and resolved against the accessible channels, so a
        // remembered channel the user can no longer access yields null.
        return get(id);
    }

    public void setChannel(int id) {
        // Writes the same per-profile key that getChannel reads, so both must keep the same key
        // format.
        long pId = (Profiles.current == null ? 0 : Profiles.current.getId());
        GlobalVar.GlobalVars().setPrefInt("channel" + pId, id);
    }

    /**
     * возвращает активные пакеты
     */

    private static Subscription[] subscriptions;

    /**
     * Static and shared by every caller; it stays null until a subscriptions response is stored by
     * load or loadSettings.
     */
    public Subscription[] getSubscriptions() {
        return DataMain.subscriptions;
    }

    public static void setSubscription(Subscription[] subscription) {
        subscriptions = subscription;
    }

    /**
     * Resolves the base subscription to the Packet object in Packet.packets with the same id.
     * Returns null if there is no unpaused base subscription or if packets are not loaded.
     */
    public Packet getBasePacket() {
        Subscription s = getBase();
        if ( s == null)
            return null;
        if (Packet.packets == null)
            return null;
        for (Packet p : Packet.packets)
            if (p.getId() == s.packet.getId()) return p;
        return null;
    }
    /**
     * возвращает подписку на пакет с запрошенным id
     */
    public Subscription getSubscription( int nPacketID ) {

        if ( DataMain.subscriptions == null)
            return null;
        // The first subscription whose packet id matches wins, so duplicates after it are never
        // returned.
        for ( Subscription packet : DataMain.subscriptions) {
            if ( packet.packet.getId() == nPacketID) {
                return packet;
            }
        }
        return null;
    }
    /**
     * возвращает не приостановленную подписку на базовый пакет
     *
     */
    public Subscription getBase() {

        if ( DataMain.subscriptions == null)
            return null;
        for ( Subscription packet : DataMain.subscriptions) {
            // Skips null entries, paused subscriptions, and packets whose base flag is null or
            // false; the null check on base avoids unboxing a null Boolean.
            if ( packet != null && !packet.isPaused && packet.packet.base != null && packet.packet.base)
                return packet;
        }
        return null;
    }

    /**
     * Iterates subscriptions without a null check, so it needs them to be loaded. For the first
     * matching packet it returns null when the unsubscribe_tariffs resource flag is set, and the
     * subscription otherwise.
     */
    public Subscription Tariffs(int packetId) {
        for (Subscription s : subscriptions) {
            if (s.packet.getId() == packetId) {
                if (WinTools.getActivity().getResources().getBoolean(R.bool.unsubscribe_tariffs)) return null; else return s;
            }
        }
        return null;
    }

    /**
     * For the first matching packet, returns true when unsubscribe_tariffs is set and otherwise
     * that subscription's renew flag. Returns false when no subscription has that packet id.
     */
    public boolean isTariffs(int packetId) {
        for (Subscription s : subscriptions) {
            if (s.packet.getId() == packetId) {
                if (WinTools.getActivity().getResources().getBoolean(R.bool.unsubscribe_tariffs))
                    return true;
                else
                    return s.renew;
            }
        }
        return false;
    }

    // сколько ещё догрузок информации в процессе
    private static final int[] loaderCount = { 0 };
    /**
     * True from the moment load() sets the counter to 4 until its last counted step finishes. The
     * other load methods keep their own counters and leave this one untouched.
     */
    public static boolean isLoading() { return loaderCount[0] > 0; }


    /**
     * произведено ли начальное заполнение метаданных *
     */
    public boolean getLoadMetaData() {
        return this.loadMetaData;
    }
    public void setLoadMetaData( boolean b ) {
        this.loadMetaData = b;
    }

    /**
     * Channels count as one step of load(). Success decrements the counter, while an error retries
     * after 500 ms without decrementing. A failing channel request therefore keeps load() from
     * finishing until some retry succeeds.
     */
    private void loadChannels(Loader loader) {

        Users.channels(new   Channel.Loader() {
            @Override
            public void onLoad(Channel[] response) {
                loader.onInfo(WinTools.getString(R.string.load_channels));
                loaderCount[0]--;
                Log.i(TAG, "loaderCount ok " + loaderCount[0]);
                // Stored before the zero check, so the caller's onLoad already sees the new
                // channel list.
                accessChannels = response;
                if (loaderCount[0] == 0) {
                    loader.onLoad();
                    loadMetaData = true;
                }
                // Runs on every successful channel response, whether or not it was the last step.
                GlobalVar.GlobalVars().app().updateApplication();
            }

            @Override
            public void onError(int nError, Message message) {
                loader.onError(nError, message);
                // The retry goes through the same loader, so onError is reported again on every
                // failed attempt.
                new Handler().postDelayed(() -> loadChannels(loader), 500);
                Log.i(TAG, "loaderCount err " + DataMain.loaderCount[0]);
            }
        });
    }

    /**
     * Categories and favorites together use one slot of load()'s counter. Favorites are requested
     * only after categories arrive, and the slot is released once the favorites response comes in
     * or on a non-retried error.
     */
    private void loadChannelsCategory(Loader loader) {
        Channel.categories(new Categorie.Loader() {
            @Override
            public void onLoad(Categorie[] response) {
                loader.onInfo(WinTools.getString(R.string.load_categories));
                // Stored before favorites are requested, because the favorites callback writes
                // into mCatalogs[0]. The categories response therefore needs at least one element.
                DataMain.this.setCatalog(response);
                Channel.favorites(new Channel.Loader() {
                    @Override
                    public void onLoad(Channel[] response) {
                        loader.onInfo(WinTools.getString(R.string.load_favorite_channels));
                        // избранное всегда первое в последовательности, заглушка
                        DataMain.this.mCatalogs[0].channels = response;
                        loaderCount[0]--;
                        Log.i(TAG, "loaderCount ok " + DataMain.loaderCount[0]);
                        if (loaderCount[0] == 0) {
                            loader.onLoad();
                            loadMetaData = true;
                        }
                    }

                    @Override
                    public void onError(int nError, Message message) {
                        loader.onError(nError, message);
                        Log.i(TAG, "loaderCount err " + DataMain.loaderCount[0]);
                        // Codes 504 and 0 restart from the categories request, not just favorites.
                        // Other codes count this step as done, as a categories error does.
                        if (nError != 504 && nError != 0) {
                            loaderCount[0]--;
                            if ( loaderCount[0] == 0) {
                                loader.onLoad();
                                loadMetaData = true;
                            }
                        } else
                            new Handler().postDelayed( () -> loadChannelsCategory( loader ),100);
                    }
                });
            }

            @Override
            public void onError(int nError, Message message) {
                loader.onError(nError, message);
                Log.i(TAG, "loaderCount err " + DataMain.loaderCount[0]);

                // Same rule as the favorites error: codes 504 and 0 retry the categories request
                // after 100 ms, and any other code gives up and releases the slot.
                if (nError != 504 && nError != 0) {
                    loaderCount[0]--;
                    if (loaderCount[0] == 0) {
                        loader.onLoad();
                        loadMetaData = true;
                    }
                } else
                    new Handler().postDelayed( () -> loadChannelsCategory( loader ),100);
            }
        });
    }

    /**
     * начальная загрузка всех  данных
     */
    public void load( Loader loader ) {
        // Four counted steps follow: channels, video sources, the categories-and-favorites chain,
        // and subscriptions. The packets, filters and renew requests are not counted.
        loaderCount[0] = 4;
        // продлеваем сессию
        Users.renew();
        // Requested with no callback, so their results never touch the counter or this class's
        // fields.
        Program.filters25( null );
        Video.filters( null);

        loadChannels( loader );

        // The packets response is not stored here, and failures are only reported through
        // GlobalVar, so packets never delay onLoad.
        Packet.packets(new Packet.Loader() {
            @Override
            public void onLoad(Packet[] response) {
            }

            @Override
            public void onError(int nError, Message message) {
                GlobalVar.GlobalVars().error(message,2);
            }
        });

        // узнать источники видео с сервера
        Video.sources(new Video.Source.Loader() {
            @Override
            public void onLoad(Video.Source[] response) {
                loader.onInfo(WinTools.getString(R.string.load_video_source));
                // Unlike channels, video sources release their slot on success and on error alike,
                // with no retry.
                loaderCount[0]--;
                Log.i(TAG, "loaderCount ok " + DataMain.loaderCount[0]);
                if (loaderCount[0] == 0){
                    loader.onLoad();
                    loadMetaData = true;
                }
            }

            @Override
            public void onError(int nError, Message message) {
                loader.onError(nError, message);
                loaderCount[0]--;
                Log.i(TAG, "loaderCount err " + DataMain.loaderCount[0]);
                if (loaderCount[0] == 0) {
                    loader.onLoad();
                    loadMetaData = true;
                }
            }
        });

        loadChannelsCategory(loader);

        Users.subscriptions(new Subscription.Loader() {
            @Override
            public void onLoad(Subscription[] response) {
                loader.onInfo(WinTools.getString(R.string.load_subscribe));
                //Start subscriptions
                subscriptions=response;
                loaderCount[0]--;
                if (loaderCount[0] == 0){
                    loader.onLoad();
                    loadMetaData = true;
                }
            }

            @Override
            public void onError(int nError, Message message) {
                loader.onError(nError, message);
                // A subscriptions error still releases the slot, so load() can finish without
                // subscriptions and they keep their previous value.
                loaderCount[0]--;
                if (loaderCount[0] == 0) {
                    loader.onLoad();
                    loadMetaData = true;
                }
            }
        });
    }

    /**
     * загрузка данных для настроек:
     * категории, пакеты и подписки
     */
    public void loadSettings( Loader loader ) {
        // This local counter is decremented by categories (success or error), by subscriptions
        // (success or error), and by packets only on error.
        int[] loaderCount = { 2 };

        Channel.categories( new Categorie.Loader() {
            @Override
            public void onLoad(Categorie[] response) {
                loader.onInfo(WinTools.getString(R.string.load_categories));
                loaderCount[ 0 ]--;
                if (loaderCount[ 0 ] == 0){
                    loader.onLoad();
                }
                DataMain.this.setCatalog(response);
            }

            @Override
            public void onError(int nError, Message message) {
                loader.onError(nError, message);
                loaderCount[ 0 ]--;
                if (loaderCount[ 0 ] == 0){
                    loader.onLoad();
                }
            }
        });

        Packet.packets(new Packet.Loader() {
            @Override
            public void onLoad(Packet[] response) {
                // A successful packets response is only logged and does not touch the counter.
                Log.i(TAG, "Packet:" + response.length);
            }

            @Override
            public void onError(int nError, Message message) {
                GlobalVar.GlobalVars().error(message,2);

                loaderCount[0]--;
                if (loaderCount[0] == 0){
                    loader.onLoad();
                }

            }
        });

        Users.subscriptions(new Subscription.Loader() {
            @Override
            public void onLoad(Subscription[] response) {
                loader.onInfo(WinTools.getString(R.string.load_subscribe));
                // Writes the same static subscriptions field that load() fills.
                subscriptions = response;
                loaderCount[0]--;
                if (loaderCount[0] == 0) loader.onLoad();
            }

            @Override
            public void onError(int nError, Message message) {
                loader.onError(nError, message);
                loaderCount[0]--;
                if (loaderCount[0] == 0) loader.onLoad();
            }
        });
    }

    public void loadPaymentData(Loader loader) {
        // Subscriptions are requested with no callback, so this method does not update the static
        // subscriptions field itself.
        Users.subscriptions(null);

        Packet.packets(new Packet.Loader() {
            @Override
            public void onLoad(Packet[] response) {
            }

            @Override
            public void onError(int nError, Message message) {
                GlobalVar.GlobalVars().error(message,2);
            }
        });

        // Covers video sources and channels. Errors of both only report and never decrement, so
        // onLoad fires only when both succeed.
        int[] loaderCount = {2};


        // узнать источники видео с сервера
        Video.sources(new Video.Source.Loader() {
            @Override
            public void onLoad(Video.Source[] response) {
                loader.onInfo( WinTools.getString( R.string.load_channels_source));
                loaderCount[0]--;
                if (loaderCount[0] == 0){
                    loader.onLoad();
                    loadMetaData = true;
                }
            }

            @Override
            public void onError(int nError, Message message) {
                loader.onError(nError, message);
            }
        });

        Users.channels( new Channel.Loader() {
            @Override
            public void onLoad(Channel[] response) {
                // Stored before the counter check, like in loadChannels, but without its retry or
                // application update.
                accessChannels = response;
                loader.onInfo( WinTools.getString( R.string.load_channels));
                loaderCount[0]--;
                if (loaderCount[0] == 0){
                    loader.onLoad();
                    loadMetaData = true;
                }
            }

            @Override
            public void onError(int nError, Message message) {
                loader.onError(nError, message);
            }
        });
    }

    /**
     * облегченный вариант начальной загрузки информации
     */
    public void loadLightData(Loader loader) {
        // продлеваем сессию
        Users.renew();
        Users.subscriptions(null);

        Packet.packets(new Packet.Loader() {
            @Override
            public void onLoad(Packet[] response) {
            }

            @Override
            public void onError(int nError, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
            }
        });

        // A local counter, so isLoading is unaffected: categories, favorites, sources and
        // channels. Errors never decrement it, so any failed step keeps onLoad from firing.
        int[] loaderCount = { 4 };

        Channel.categories( new Categorie.Loader() {
            @Override
            public void onLoad(Categorie[] response) {
                // Stored before favorites are requested, so the favorites callback can write into
                // mCatalogs[0].
                DataMain.this.setCatalog(response);
                loader.onInfo(WinTools.getString(R.string.load_categories));
                // The categories step is counted before favorites arrive, so favorites take their
                // own one of the four slots.
                loaderCount[0]--;
                if (loaderCount[0] == 0) {
                    loader.onLoad();
                    loadMetaData = true;
                }
                Channel.favorites(new Channel.Loader() {
                    @Override
                    public void onLoad(Channel[] response) {
                        // Replaces the first category's channels with the favorites, which needs
                        // the categories response to be non-empty.
                        mCatalogs[0].channels = response;
                        loader.onInfo(WinTools.getString(R.string.load_favorite_channels));
                        loaderCount[0]--;
                        if (loaderCount[0] == 0) {
                            loader.onLoad();
                            loadMetaData = true;
                        }
                    }

                    @Override
                    public void onError(int nError, Message message) {
                        loader.onError(nError, message);
                    }
                });
            }

            @Override
            public void onError(int nError, Message message) {
                loader.onError(nError, message);
            }
        });

        // узнать источники видео с сервера
        Video.sources(new Video.Source.Loader() {
            @Override
            public void onLoad(Video.Source[] response) {
                loader.onInfo( WinTools.getString( R.string.load_channels_source));
                loaderCount[0]--;
                if (loaderCount[0] == 0){
                    loader.onLoad();
                    loadMetaData = true;
                }
            }

            @Override
            public void onError(int nError, Message message) {
                loader.onError(nError, message);
            }
        });

        Users.channels( new Channel.Loader() {
            @Override
            public void onLoad(Channel[] response) {
                accessChannels = response;
                loader.onInfo( WinTools.getString( R.string.load_channels));
                loaderCount[0]--;
                if (loaderCount[0] == 0){
                    loader.onLoad();
                    loadMetaData = true;
                }
            }

            @Override
            public void onError(int nError, Message message) {
                loader.onError(nError, message);
            }
        });
    }


    /**
     * план телепередач канала, общий для всего приложения
     */
    public void setGuide( final Schedule guide ) {
        // One schedule shared by the whole app; a later call replaces it for every reader of
        // getGuide.
        mGuide = guide;
    }

    public Schedule getGuide() {
        return mGuide;
    }


    public int getSeekMode() {
        return nSeekMode;
    }

    /**
     * Besides storing the mode, this broadcasts a "seekFocus" action carrying 0L for mode 0 and 1L
     * for any other value, e.g. mode 2 sends 1L.
     */
    public void setSeekMode(int mode) {
        nSeekMode = mode;
        GlobalVar.GlobalVars().action("seekFocus", (nSeekMode == 0 ? 0L : 1L));
    }

    /**
     * Null-safe lookup: returns null when categories are not loaded or no id matches.
     */
    public Categorie getCatalog(long catalogID) {
        if (mCatalogs != null)
            for (Categorie catalog : mCatalogs)
                if (catalog.getId() == catalogID) return catalog;
        return null;
    }


    /**
     * Below 60 the value is shown as seconds. Otherwise the cast applies before the division, so
     * it becomes whole minutes rounded down, e.g. 150 gives 2 with the min word forms.
     */
    public static String getHumanMin(long seconds) {

        if (seconds < 60) {
            return str_correct_endings((int) seconds, WinTools.getActivity().getResources().getStringArray(R.array.sec));
        } else {
            return str_correct_endings((int) seconds / 60, WinTools.getActivity().getResources().getStringArray(R.array.min));
        }
    }

    public static String getMin(int minutes) {
        // Uses the separate min2 word forms, unlike getHumanMin, which uses min.
        return str_correct_endings(minutes, WinTools.getActivity().getResources().getStringArray(R.array.min2));
    }

    // выбор окончания слова по числу: str[0] для 1, str[1] для 2-4, str[2] для остальных
    private static String str_correct_endings(int number, String[] str) {
        // The number is printed as given; only the choice of word form uses the reduced value n.
        String res = number + " ";
        int n = number;
        // After one pass n is below 100, so the loop runs at most once, e.g. 1234 becomes 34.
        while (n >= 100) {
            n = n % 100;
        }
        // Values 11 to 20 keep their value and fall to str[2]. Above 20 only the last digit
        // counts, e.g. 121 becomes 21 and then 1, choosing str[0], while 34 becomes 4 and chooses
        // str[1].
        if (n > 20) {
            n = n % 10;
        }
        if (n == 1) {
            res += str[0];
        } else if (n == 2 || n == 3 || n == 4) {
            res += str[1];
        } else {
            res += str[2];
        }
        return res;
    }


    /**
     * Callback for the load methods: onInfo receives progress text from individual steps, and
     * onError comes from LoaderResult.
     */
    public interface Loader extends ResponseObject.LoaderResult {

        void  onInfo(String text);
        /**
         * Called when a load's counter reaches zero, even if some counted steps ended in errors
         * that were not retried.
         */
        void  onLoad();

    }

    // Loader for callers that only need the end of the load
    public interface loadCallback extends Loader {
        /**
         * The default onLoad() forwards here with true, so implementers handle completion in one
         * place and can ignore progress text.
         */
        void onLoad(boolean loaded);
        default void onInfo(String text) {}
        default void onLoad() { onLoad(true); }
    }

}
