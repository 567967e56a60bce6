package cz.dorvezo.data.nrewrite;

/**
 * An action of a rule, such as 2 ("prepend") and "+420".
 */
public class RuleAction extends RuleEntry {
}
