package com.telvefen.core;

class PxDirect$1
{
}
