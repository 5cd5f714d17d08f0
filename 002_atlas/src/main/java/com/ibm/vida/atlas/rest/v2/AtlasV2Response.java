/*
 * Pairs a resolver result with the normalizer that produced its query features, so that
 * AtlasV2ResponseSerializer, bound through the annotation, can map each original query name back
 * to its hits.
 */
package com.ibm.vida.atlas.rest.v2;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.vida.atlas.resolve.ResolverResponse;

@JsonSerialize(using = AtlasV2ResponseSerializer.class)
public class AtlasV2Response
{

    protected ResolverResponse m_content;

    protected AtlasV2QueryNamesNormalizer m_nameNormalizer;

    public AtlasV2Response(ResolverResponse _response, AtlasV2QueryNamesNormalizer _nameNormalizer)
    {
        m_content = _response;
        m_nameNormalizer = _nameNormalizer;
    }

    public ResolverResponse getContent()
    {
        return m_content;
    }

    public AtlasV2QueryNamesNormalizer getQueryNamesNormalizer()
    {
        return m_nameNormalizer;
    }

}
