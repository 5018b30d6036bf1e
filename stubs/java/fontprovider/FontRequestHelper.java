// Plain stand-in (unreachable merged role) for emoji2's FontProviderHelper.
package fontprovider;

public class FontRequestHelper {
}
