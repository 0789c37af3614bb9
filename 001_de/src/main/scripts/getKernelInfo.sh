#!/bin/sh
# Prints the kernel's name, release and version on one line.
exec uname -srv
