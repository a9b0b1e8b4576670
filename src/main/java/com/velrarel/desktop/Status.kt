/*
 * The connection's four phases: two steady states and two transitions between them.
 */
package com.velrarel.desktop

enum class Status { Stopped, Starting, Started, Stopping }
