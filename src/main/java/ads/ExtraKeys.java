package ads;

/**
 * Intent extra keys of the ad screens.
 */
public class ExtraKeys {

    /** int: the reward type (0..3), see RewardAdActivity.finish(). */
    public static final String TYPE_EXTRA_KEY = "extra_reward_type";

    /** String: package name of the emoji style the reward unlocks for a trial. */
    public static final String STYLE_EXTRA_KEY = "extra_style_package";
}
