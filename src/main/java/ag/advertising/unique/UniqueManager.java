package ag.advertising.unique;

/**
 * Passes an ad request URL through each ad network's unique-id updater before it is loaded.
 */
public class UniqueManager {

    public static String updateUrl(String url) {
        url = RBMailUnique.updateUrl(url);
        url = AdFoxUnique.updateUrl(url);
        return url;
    }
}
