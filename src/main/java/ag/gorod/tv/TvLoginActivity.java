package ag.gorod.tv;

/**
 * Reuses LoginActivity's login flow unchanged under a separate activity class.
 */
public class TvLoginActivity extends LoginActivity{
}
