package io.github.rallavel.shrimp.jersey.resolvers;

import io.github.rallavel.shrimp.utils.Environment;

import java.lang.reflect.AnnotatedElement;

import org.glassfish.hk2.api.Injectee;
import org.glassfish.hk2.api.InjectionResolver;
import org.glassfish.hk2.api.ServiceHandle;

/**
 * Resolves the fields annotated with {@link Env} to the value of their environment option.
 */
public class EnvInjectionResolver implements InjectionResolver<Env> {

	/**
	 * Gives the value of the injection point's environment option, or null when it is unset.
	 */
	@Override
	public Object resolve(Injectee injectee, ServiceHandle<?> root) {
		// Env targets only fields, so the parent is the annotated field, and its annotation names
		// the option.
		Env env = ((AnnotatedElement) injectee.getParent()).getAnnotation(Env.class);
		// An unset variable injects null, not an empty Optional.
		return Environment.stringValue().apply(env.value()).orElse(null);
	}

	/**
	 * @return false, constructor parameters are not resolved.
	 */
	@Override
	public boolean isConstructorParameterIndicator() {
		return false;
	}

	/**
	 * @return false, method parameters are not resolved.
	 */
	@Override
	public boolean isMethodParameterIndicator() {
		return false;
	}
}
