package com.lanvebex.registry.client;

import com.lanvebex.registry.client.exceptions.InputException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * InputValidator class Validate Input given by user
 * This process permit to protect API from bad solicitation.
 * 
 */
final class InputValidator {
	private static final Logger LOG = LoggerFactory.getLogger(InputValidator.class);
	
	private InputValidator() {
		//utility class, no instance
	}

	/**
	 * Validate String input for retrieve services from 3DCompass
	 * 
	 * @throws InputException
	 */
	static void check(List<String> params) throws InputException {
		LOG.trace("Checking input String are not null or empty");
		boolean isInputCheckPass = true;
		// Every element is checked before throwing so each blank position gets logged;
		// whitespace-only strings count as empty, and an empty list passes.
		for (int i = 0; i < params.size(); i++) {
			final String string = params.get(i);
			if (null == string || string.trim().isEmpty()) {
				isInputCheckPass = false;
				LOG.error("Null or empty element Found at position: {}", i); //NOSONAR - False positive as no log of sensitive information is done.
			}			
		}
		if (!isInputCheckPass) {
			String messageError = "Input contain null or empty string";
			LOG.error(messageError);
			throw new InputException(messageError);
		}
		LOG.trace("Input check successful.");
	}

	/**
	 * Validate String input for retrieve services from 3DCompass
	 * 
	 * @throws InputException
	 */
	static void check(String user, String ticket) throws InputException {
		LOG.trace("Checking input mandatory field (user, ticket) for retrieve services from 3DCompass");
		boolean isInputCheckPass = true;

		if (null == user || 0 == user.trim().length()) {
			isInputCheckPass = false;
			LOG.error("Mandatory input user is null or empty");
		}
		if (null == ticket || 0 == ticket.trim().length()) {
			isInputCheckPass = false; //NOSONAR
			LOG.error("Mandatory input ticket is null or empty");
		}

		if (!isInputCheckPass) {
			// The ticket value appears only when null or blank; any real ticket is printed as
			// "(given)", so it stays out of the log and the exception message. The user is printed
			// as given.
			String messageError = String.format("Missing mandatory input, operation aborted %s Reason :%s user: %s %s ticket: %s", "\n", "\n", user, "\n", null == ticket || ticket.trim().isEmpty() ? ticket : "(given)");
			LOG.error(messageError);
			throw new InputException(messageError);
		}
		LOG.trace("Input check successful.");
	}

	/**
	 * Validate PlatformsDTO input for retrieve services from 3DCompass
	 *
	 * @throws InputException
	 */
	static void check(PlatformsDTO dto) throws InputException {
		LOG.trace("Checking input platformsDTO is valid");

		String messageError;
		// Valid only with code 0 and at least one platform; any other code fails even when
		// platforms are present.
		if (dto != null) {
			int code = dto.getCode();
			if (0 == code) {
				if (null != dto.getPlatforms() && !dto.getPlatforms().isEmpty()) {
					LOG.trace("Input platformsDTO is valid");
				} else {
					messageError = "Input platformsDTO is invalid because platforms is null or empty";
					LOG.error(messageError);
					throw new InputException(messageError);
				}
			} else {
				messageError = String.format("Input platformsDTO is invalid because response code is : %s", code);
				LOG.error(messageError);
				throw new InputException(messageError);
			}
		} else {
			messageError = String.format("Input platformsDTO is invalid because platformsDTO is null");
			LOG.error(messageError);
			throw new InputException(messageError);
		}

		LOG.trace("Input check successful.");
	}

}
