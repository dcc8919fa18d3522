# Utility functions for a WLST script to talk back to the step; AbstractWLSTShellExecute inserts
# this text after the script's own imports. Plain Jython 2.7 / Python 3 code.
import os


def setOutput(name, value):
    # Stores value as the step output name: one file named after the output, holding the value
    # (UTF-8), in the folder the step exports as FD_OUTPUTS_DIR. The step reads it after the run.
    if not isinstance(value, bytes):
        value = (u'%s' % value).encode('utf-8')
    outputFile = open(os.path.join(os.environ['FD_OUTPUTS_DIR'], name), 'wb')
    try:
        outputFile.write(value)
    finally:
        outputFile.close()
