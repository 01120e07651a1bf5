/*
 * Holds a shared clock-seeded Random and two soft-key code values.
 */
import java.util.Random;

public final class RandomUtil {
  public static Random random = new Random(System.currentTimeMillis());
  public static int leftSoftKey = -1;
  public static int rightSoftKey = -4;
  
  public static int nextRandom(int bound) {
    // Masking the sign bit keeps the result in 0 to bound - 1.
    return (random.nextInt() & 0x7fffffff) % bound;
  }
}
