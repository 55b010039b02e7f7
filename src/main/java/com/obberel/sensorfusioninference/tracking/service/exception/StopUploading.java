/*
 * Checked exception with no message or cause; its type alone carries meaning.
 */
package com.obberel.sensorfusioninference.tracking.service.exception;

public class StopUploading extends Exception {}
