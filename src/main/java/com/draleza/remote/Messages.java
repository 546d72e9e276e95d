package com.draleza.remote;

//***************************************************************************
//
// Marks the classes that take part in the remote message protocol
// (message types 1 set-up, 2 service, 3 and 4 results, 5 context,
// 8 error, 9 end, 99 end server).
interface Messages {
}
