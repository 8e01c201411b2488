package kd.bos.param.service;

/** Stand-in for the platform's parameter service: the org that holds the console parameters. */
public interface IParameterHelperService {
    long getParamRootOrgId();
}
