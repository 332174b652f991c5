/*
 * A checked exception that carries an ImageListener in its owner field.
 */
package com.apptimize;

class OwnerException extends Exception {
  final ImageListener owner;

  OwnerException(ImageListener owner) {
    this.owner = owner;
  }
}
