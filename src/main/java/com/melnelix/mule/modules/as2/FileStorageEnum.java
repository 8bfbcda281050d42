/*
 * Storage choices: none selects a no-op store, s3 an S3-backed one.
 */
package com.melnelix.mule.modules.as2;

public enum FileStorageEnum
{
  none,
  s3;
}
