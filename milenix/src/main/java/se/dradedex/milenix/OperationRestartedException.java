/*
 * Has no members; handlers that catch OperationAbortedException also catch this type.
 */
package se.dradedex.milenix;

public class OperationRestartedException extends OperationAbortedException {

}
