package com.caldalio.umabase.ui;

/**
 * Outcome of validating a state transition: allowed, or go to an alternative state instead,
 * optionally with a message and with that state validated in turn.
 */
public class TransitionValidationResult {

	private static final TransitionValidationResult OK = new TransitionValidationResult(true, 0, 0, false);

	private final boolean validated;
	private final int alternativeScene;
	private final int validationErrorMessageId;
	private final boolean validateAlternative;

	private TransitionValidationResult(boolean validated, int alternativeScene, int validationErrorMessageId, boolean validateAlternative) {
		this.validated = validated;
		this.alternativeScene = alternativeScene;
		this.validationErrorMessageId = validationErrorMessageId;
		this.validateAlternative = validateAlternative;
	}

	public static TransitionValidationResult getOkResult() {
		return OK;
	}

	/**
	 * @param alternativeState state to go to instead (a TakseeUIController.STATE_*)
	 * @param messageResId string to show, or 0 for none
	 * @param validateAlternative whether the alternative state is validated too
	 */
	public static TransitionValidationResult createErrorResult(int alternativeState, int messageResId, boolean validateAlternative) {
		return new TransitionValidationResult(false, alternativeState, messageResId, validateAlternative);
	}

	public boolean isValidated() {
		return validated;
	}

	public int getAlternativeScene() {
		return alternativeScene;
	}

	public int getValidationErrorMessageId() {
		return validationErrorMessageId;
	}

	public boolean needsValidateAlternative() {
		return validateAlternative;
	}
}
