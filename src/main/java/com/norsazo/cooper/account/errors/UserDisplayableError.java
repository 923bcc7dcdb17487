package com.norsazo.cooper.account.errors;

/**
 * An error whose description is meant for the user.
 */
public abstract class UserDisplayableError extends AccountError {
}
