/*
 * Supplies a stream of search targets, which SearchSupport concatenates with those of other
 * providers.
 */
package se.dradedex.component.search;

import java.util.stream.Stream;

public interface TargetProvider
{

    public Stream<Target> getTargets();
}
