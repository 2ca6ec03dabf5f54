/*
 * Class with no fields or methods; it carries no behavior.
 */
package com.renlarel.face_sdk;

public class EmptyStub {
}
