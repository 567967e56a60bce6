package cz.dorvezo.data.nrewrite;

/**
 * A condition of a rule, such as 1 ("starts with") and "00".
 */
public class RuleCondition extends RuleEntry {
}
