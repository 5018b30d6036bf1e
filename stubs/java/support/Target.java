// Plain stand-in (unreachable merged role): only a type.
package support;

public class Target {
}
